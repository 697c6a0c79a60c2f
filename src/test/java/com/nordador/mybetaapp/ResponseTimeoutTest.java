package com.nordador.mybetaapp;

import org.junit.Test;

import autoinjector.Autoinjector;

/** An autoinjector that doesn't answer is asked again, then its connection is reset. */
public class ResponseTimeoutTest extends AppTest {

    @Test
    public void silentAutoinjectorIsResetAndSyncsOnReconnect() throws Exception {
        Autoinjector autoinjector = pairedAutoinjector(3, 0, a -> a.silent = true);
        launch();
        see("AUTOINJECTOR BC1000123 got REQUEST_DEVICE_INFO");
        see("AUTOINJECTOR BC1000123 disconnected");
        autoinjector.silent = false;
        synced(3);
    }
}
