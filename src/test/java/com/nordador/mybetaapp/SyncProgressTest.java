/*
 * Checks that the sync progress view updates as entries arrive and that OK hides it for the rest
 * of the sync. An extra listener unregisters itself during its first callback, which must not stop
 * the screen's listener from getting progress. The view must show the serial and a count out of
 * 300 more than once. After OK it must hide before the last entry is asked for, and it must log no
 * second hide when the sync completes.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordador.mybetaapp.sync_progress.SyncProgressInfo;
import com.nordador.mybetaapp.sync_progress.SyncProgressSessionManager;

import org.junit.Test;

/** The sync progress view, updated per entry; OK hides it for good. */
public class SyncProgressTest extends AppTest {

    @Test
    public void progressShowsSerialAndCountAndOkHidesItForGood() throws Exception {
        pairedAutoinjector(300, 0, a -> { });
        shadowPermissionGranted();
        // A listener that leaves in its first callback, ahead of the screen's own.
        SyncProgressSessionManager.getInstance().registerListener(new SyncProgressSessionManager.Listener() {
            @Override
            public void onProgress(Constants.SyncProgress.Status status, SyncProgressInfo info) {
                SyncProgressSessionManager.getInstance().unregisterListener(this);
            }
        });
        launch();
        assertTrue(screen.toString(), phone.runUntil(() -> screen.stream()
                .filter(line -> line.matches("SYNC PROGRESS Synchronizing BC1000123 \\d+/300")).count() > 1, 15_000));
        assertTrue(phone.press("OK"));
        see("SYNC PROGRESS hidden");
        // The last entry, 299, not yet being asked for proves the view hid mid-sync.
        assertFalse(seen("AUTOINJECTOR BC1000123 got REQUEST_LOG_ENTRY 299"));
        synced(300);
        // One hide only: the sync's own end after OK logs no second one.
        assertEquals(1, screen.stream().filter(line -> line.startsWith("SYNC PROGRESS hidden")).count());
    }
}
