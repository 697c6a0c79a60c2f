/*
 * Reports connectivity changes by registering a broadcast receiver for the connectivity-change
 * action and forwarding each matching broadcast straight to notifyChangeHandler, without any
 * delay.
 */
package com.nordador.mybetaapp.utils.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ConnectivityChangeProviderForApiBelow28 extends BaseConnectivityChangeProviderImpl {

    private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    protected void finishRegistration(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    notifyChangeHandler();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(CONNECTIVITY_ACTION);
        // Registering on the application context keeps the receiver independent of whichever
        // context was passed in.
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
    }

}
