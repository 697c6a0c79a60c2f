/*
 * Plays one long scenario with a paired autoinjector. The app connects again at launch, sets the
 * device clock and uploads the log. It keeps syncing after a garbage collection and makes no
 * connection while the device is away. It connects again when the device returns, and the
 * service's scan thread ends when the service stops.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import autoinjector.Autoinjector;
import host.AndroidHost;

/**
 * The device link, registration again at the start, the clock, the sync, a link lost
 * and found again, and the service's scan loop ending with the service.
 */
public class DeviceSyncTest extends AppTest {

    @Test
    public void knownAutoinjectorIsRegisteredAgainSyncedAndKeepsWorkingAfterGcAndOutOfReach() throws Exception {
        // Twelve log entries and a device clock offset by -5000; the sync must upload all twelve
        // and set the clock.
        Autoinjector autoinjector = pairedAutoinjector(12, -5000, a -> { });
        launch();
        see("AUTOINJECTOR BC1000123 connection from the phone");
        synced(12);
        see("TOAST Autoinjector data successfully transferred to the server.");
        see("NOTIFICATION null#1 [autoinjector_sync] myBETAapp: Autoinjector data successfully transferred to the server.");
        assertTrue(seen("AUTOINJECTOR BC1000123 got REQUEST_SET_DEVICE_TIME"));
        // deviceTime is compared with the phone time in seconds, so the device clock must be
        // within a minute of the phone's after it was set.
        assertTrue(Math.abs(autoinjector.deviceTime() - System.currentTimeMillis() / 1000) < 60);
        assertTrue(requested("POST /betaconnect/mobile-init"));

        // A collection runs before the next injection, and the link must still carry that
        // injection as the thirteenth event.
        System.gc();
        phone.run(500);
        int injected = screen.size();
        autoinjector.inject(0x15);
        synced(13);
        seeAfter(injected, "AUTOINJECTOR BC1000123 got REQUEST_SET_DEVICE_TIME");
        // Index 12 is the thirteenth event, the injection just made with 0x15, which the server is
        // expected to store with dose "0.50".
        assertEquals("injection", server.events("BC1000123").get(12).getString("event_type"));
        assertEquals("0.50", server.events("BC1000123").get(12).getString("dose"));

        autoinjector.goAway();
        see("AUTOINJECTOR BC1000123 disconnected");
        int away = screen.size();
        // Four seconds with the device away must bring no new connection from the phone.
        phone.run(4000);
        assertFalse(screen.subList(away, screen.size()).toString(),
                screen.subList(away, screen.size()).contains("AUTOINJECTOR BC1000123 connection from the phone"));
        autoinjector.comeNear();
        seeAfter(away, "AUTOINJECTOR BC1000123 connection from the phone");
        seeAfter(away, "AUTOINJECTOR BC1000123 got REQUEST_DEVICE_INFO");

        AndroidHost.stopDeviceService();
        // The thread named DeviceCommunicationService must be gone within 10 s of stopping the
        // service.
        assertTrue(phone.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("DeviceCommunicationService")), 10_000));
    }
}
