/*
 * Reports connectivity changes through a default-network callback registered with
 * ConnectivityManager. Each availability, loss or capability event reschedules one delayed
 * notification on the main looper, so the handler runs on the main thread once events have stopped
 * arriving for 200 ms.
 */
package com.nordador.mybetaapp.utils.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

class ConnectivityChangeProviderForApi28 extends BaseConnectivityChangeProviderImpl {

    private Handler handler = null;

    private final Runnable notifyChangeHandlerAction = new Runnable() {
        @Override
        public void run() {
            notifyChangeHandler();
        }
    };

    @Override
    protected void finishRegistration(Context context) {
        // Assigned before the callback is registered, since every callback event posts through
        // this handler.
        handler = new Handler(context.getMainLooper());

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                scheduleNotifyChangeHandlerAction();
            }

            @Override
            public void onLost(Network network) {
                scheduleNotifyChangeHandlerAction();
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities networkCapabilities) {

                scheduleNotifyChangeHandlerAction();
            }
        };

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    // Debounces bursts of network callbacks into a single notification
    private void scheduleNotifyChangeHandlerAction() {
        // Removing the pending runnable first turns, e.g., three events 50 ms apart into one
        // notifyChangeHandler call, made 200 ms after the last event.
        handler.removeCallbacks(notifyChangeHandlerAction);
        handler.postDelayed(notifyChangeHandlerAction, 200);
    }

}
