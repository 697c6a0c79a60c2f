package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the sync progress view, updated per entry; OK hides it for good. */
public class SyncProgressTest extends AppTest {

    @Test
    public void progressShowsSerialAndCountAndOkHidesItForGood() throws Exception {
        pairedAutoinjector(60, 0, a -> { });
        launch();
        see("SYNC PROGRESS Synchronizing BC1000123 ");
        phone.run(1000);
        assertTrue(screen.stream().filter(line -> line.matches("SYNC PROGRESS Synchronizing BC1000123 \\d+/60")).count() > 1);
        assertTrue(phone.press("OK"));
        see("SYNC PROGRESS hidden");
        synced(60);
        assertEquals(1, screen.stream().filter(line -> line.startsWith("SYNC PROGRESS hidden")).count());
    }
}
