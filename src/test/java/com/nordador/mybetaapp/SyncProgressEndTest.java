/*
 * Checks the two ways a sync progress session ends while its autoinjector still has entries to
 * send. 300 entries keep the sync long enough to act mid-way. Turning Bluetooth off must hide the
 * view within 3 s. After Bluetooth returns the sync resumes, and the autoinjector leaving must
 * hide the view about 10 s later.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import autoinjector.Autoinjector;
import host.AndroidHost;

/** A sync session ends at once when Bluetooth goes off, and 10 s after its autoinjector is gone. */
public class SyncProgressEndTest extends AppTest {

    @Test
    public void progressHidesWhenBluetoothGoesOffAndTenSecondsAfterDisconnect() throws Exception {
        Autoinjector autoinjector = pairedAutoinjector(300, 0, a -> { });
        launch();
        seeNext("SYNC PROGRESS Synchronizing BC1000123 ");
        // Only lines logged after Bluetooth goes off count, so an earlier hide cannot pass the
        // check.
        int shown = screen.size();
        AndroidHost.setBluetooth(app, false);
        assertTrue(screen.subList(shown, screen.size()).toString(),
                phone.runUntil(() -> screen.subList(shown, screen.size()).contains("SYNC PROGRESS hidden"), 3000));

        AndroidHost.setBluetooth(app, true);
        seeNext("SYNC PROGRESS Synchronizing BC1000123 ");
        autoinjector.goAway();
        long gone = System.currentTimeMillis();
        seeNext("SYNC PROGRESS hidden");
        long after = System.currentTimeMillis() - gone;
        // The 9000 to 14000 ms window brackets the 10 s wait and allows for scheduling delay.
        assertTrue("hidden after " + after + " ms", after >= 9000 && after < 14000);
    }
}
