/*
 * Callback that providers invoke after a connectivity change is observed.
 */
package com.nordador.mybetaapp.utils.connectivity;

public interface ConnectivityChangeHandler {
    void onConnectivityChanged();
}
