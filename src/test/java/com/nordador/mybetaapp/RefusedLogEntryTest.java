package com.nordador.mybetaapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A log entry the autoinjector refuses (MSG_NO_ACKNOWLEDGE) is asked for again. */
public class RefusedLogEntryTest extends AppTest {

    @Test
    public void refusedLogIndexIsRequestedAgain() throws Exception {
        pairedAutoinjector(4, 0, autoinjector -> autoinjector.refuseOnce = 2);
        launch();
        synced(4);
        assertTrue(seen("AUTOINJECTOR BC1000123 got REQUEST_LOG_ENTRY 2, refuses it"));
    }
}
