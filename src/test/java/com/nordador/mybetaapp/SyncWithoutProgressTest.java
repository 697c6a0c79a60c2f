package com.nordador.mybetaapp;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Below 10 pending entries no progress view shows; a clock in time is left as it is. */
public class SyncWithoutProgressTest extends AppTest {

    @Test
    public void shortLogWithClockInTimeShowsNoProgressAndSetsNoClock() throws Exception {
        pairedAutoinjector(5, 0, a -> { });
        launch();
        synced(5);
        phone.run(1000);
        assertFalse(seen("SYNC PROGRESS Synchronizing"));
        assertFalse(seen("AUTOINJECTOR BC1000123 got REQUEST_SET_DEVICE_TIME"));
    }
}
