/*
 * Implemented by activities that can check for a newer client version.
 */
package com.nordador.mybetaapp.utils;

public interface NewClientChecker {
    void checkNewClient();
}
