/*
 * Contract for objects that start reporting connectivity changes to a handler.
 */
package com.nordador.mybetaapp.utils.connectivity;

import android.content.Context;

public interface ConnectivityChangeProvider {
    void register(Context context, ConnectivityChangeHandler connectivityChangeHandler);
}
