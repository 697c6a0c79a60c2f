/*
 * Holds the registration logic shared by the connectivity providers. register stores the handler
 * and passes the context to the subclass's finishRegistration, which hooks into platform events
 * and reports them through notifyChangeHandler.
 */
package com.nordador.mybetaapp.utils.connectivity;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseConnectivityChangeProviderImpl implements ConnectivityChangeProvider {

    private final AtomicBoolean registered = new AtomicBoolean(false);

    private ConnectivityChangeHandler connectivityChangeHandler;

    // ==== Interface methods ======================================================================

    @Override
    public void register(Context context, ConnectivityChangeHandler connectivityChangeHandler) {
        // compareAndSet lets only the first register call through; later calls, even with a
        // different handler, are ignored.
        if (registered.compareAndSet(false, true)) {
            this.connectivityChangeHandler = connectivityChangeHandler;
            finishRegistration(context);
        }
    }

    // ==== Implementation =========================================================================

    protected abstract void finishRegistration(Context context);

    protected void notifyChangeHandler() {
        if (connectivityChangeHandler != null) {
            connectivityChangeHandler.onConnectivityChanged();
        }
    }

}
