package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import autoinjector.Autoinjector;

/** Jobs 7 and 8: the device link, registration again at the start, the clock, and the sync. */
public class DeviceSyncTest extends AppTest {

    @Test
    public void knownAutoinjectorIsRegisteredAgainSyncedAndKeepsWorkingAfterGc() throws Exception {
        Autoinjector autoinjector = pairedAutoinjector(12, -5000, a -> { });
        launch();
        see("AUTOINJECTOR BC1000123 connection from the phone");
        synced(12);
        see("TOAST Autoinjector data successfully transferred to the server.");
        see("NOTIFICATION null#1 [autoinjector_sync] myBETAapp: Autoinjector data successfully transferred to the server.");
        assertTrue(seen("AUTOINJECTOR BC1000123 got REQUEST_SET_DEVICE_TIME"));
        assertTrue(Math.abs(autoinjector.deviceTime() - System.currentTimeMillis() / 1000) < 60);
        assertTrue(requested("POST /betaconnect/mobile-init"));

        System.gc();
        phone.run(500);
        autoinjector.inject(0x15);
        synced(13);
        assertEquals("injection", server.events("BC1000123").get(12).getString("event_type"));
        assertEquals("0.50", server.events("BC1000123").get(12).getString("dose"));
    }
}
