/*
 * Chooses a provider: the default-network-callback one when BetaAppUtils.isAtLeastPie() is true,
 * the broadcast-receiver one otherwise.
 */
package com.nordador.mybetaapp.utils.connectivity;

import com.nordador.mybetaapp.utils.BetaAppUtils;

public class ConnectivityChangeProviderFactory {

    public static ConnectivityChangeProvider createConnectivityChangeProvider() {
        return BetaAppUtils.isAtLeastPie()
                ? new ConnectivityChangeProviderForApi28()
                : new ConnectivityChangeProviderForApiBelow28();
    }

}
