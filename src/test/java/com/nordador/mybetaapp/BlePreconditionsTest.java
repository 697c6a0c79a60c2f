/*
 * Each test reaches the devices screen through the web app and walks the phone through one missing
 * precondition, checking the system screen, dialog or toast the app shows for it.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.AndroidHost;

/** Bluetooth on, the location permission after its rationale, and location on, in turn. */
public class BlePreconditionsTest extends AppTest {

    private void openDevicesScreen() throws Exception {
        openWebApp();
        // The betaconnect link with back=back opens ManageDevicesActivity, the screen that checks
        // the preconditions.
        phone.open("betaconnect:bluetoothSetup?back=back");
        see("START ManageDevicesActivity");
    }

    @Test
    public void bluetoothOffIsEnabledThenRefusedPermissionShowsToast() throws Exception {
        AndroidHost.setBluetooth(app, false);
        openDevicesScreen();
        see("SYSTEM SCREEN android.bluetooth.adapter.action.REQUEST_ENABLE");
        // Bluetooth is switched on before going back, as a user would do in the system screen, so
        // the app moves on to the permission rationale.
        AndroidHost.setBluetooth(app, true);
        phone.back();
        see("DIALOG '': Location permission is needed to find autoinjectors via Bluetooth.");
        assertTrue(phone.press("OK"));
        assertTrue(phone.answerPermission(false));
        see("TOAST Location permission is required in order to detect autoinjectors via Bluetooth.");
    }

    @Test
    public void locationOffIsExplainedAndOpensLocationSettings() throws Exception {
        AndroidHost.setLocation(app, false);
        shadowPermissionGranted();
        openDevicesScreen();
        see("DIALOG '': Location must be switched on to find autoinjectors via Bluetooth. [OK]");
        assertTrue(phone.press("OK"));
        see("SYSTEM SCREEN android.settings.LOCATION_SOURCE_SETTINGS");
        AndroidHost.setLocation(app, true);
        phone.back();
        // Half a second lets the app react to the return from settings; no Bluetooth enable
        // request may follow once location is on.
        phone.run(500);
        assertFalse(seen("SYSTEM SCREEN android.bluetooth"));
    }

    @Test
    public void webAppAsksOnlyWhileThereAreKnownDevices() throws Exception {
        startServer();
        // A stored device in the DEVICES setting makes the web app screen ask for the permission
        // itself, without the devices screen being opened.
        setting("DEVICES", "[{\"name\":\"BC1000123\",\"address\":\"C0:4D:00:00:00:01\",\"token\":\"a-known-device-token\"}]");
        launch();
        see("SCREEN WebViewActivity");
        see("DIALOG '': Location permission is needed to find autoinjectors via Bluetooth.");
    }
}
