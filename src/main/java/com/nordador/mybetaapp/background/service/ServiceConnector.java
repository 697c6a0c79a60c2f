/*
 * Callbacks fired when the device communication service binds or unbinds.
 */
package com.nordador.mybetaapp.background.service;

public interface ServiceConnector {
    void serviceConnected();
    void serviceDisconnected();
}
