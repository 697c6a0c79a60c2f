/*
 * Signals that a request was refused because no network was connected.
 */
package com.nordador.mybetaapp.utils;

public class NoNetworkException extends Exception {
    public NoNetworkException() {
        super();
    }
}
