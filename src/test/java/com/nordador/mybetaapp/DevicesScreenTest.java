/*
 * One scenario on the devices screen with an autoinjector that is nearby but not paired. A
 * cancelled pairing leaves the device alone, and a confirmed one registers it and syncs its four
 * log entries. Unpairing lists it as Not paired again, and back in the web app a session update
 * still posts the locale.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import autoinjector.Autoinjector;
import host.AndroidHost;

/**
 * The devices screen lists autoinjectors, pairs with the session token of the page's console
 * message, shows the wait notice and unpairs; the page's calls go on after it.
 */
public class DevicesScreenTest extends AppTest {

    @Test
    public void cancelPairRegisteringNoticeAndUnpair() throws Exception {
        startServer();
        // The device is only placed nearby, not paired, so the list first shows it as Not paired.
        new Autoinjector("BC2000456", 4, 0, screen::add).placeNearby(app);
        AndroidHost.startDeviceService(app);
        launch();
        see("SCREEN WebViewActivity");
        phone.open("betaconnect:bluetoothSetup?back=continue");
        see("SCREEN ManageDevicesActivity");
        // The console message is the JSON that gives the app its session token; the pairing
        // request later carries demo-session.
        phone.console("{\"success\":true,\"session_token\":\"demo-session\",\"devices\":[]}");
        // OK gets past the permission rationale, and the granted answer lets the scan list the
        // device.
        assertTrue(phone.press("OK"));
        assertTrue(phone.answerPermission(true));
        see("JAVASCRIPT javascript:resetDeviceTable();addDevice('BC2000456','','Not paired');reloadDeviceTable();");

        phone.open("betaconnect:selectDevice?serialNumber=BC2000456");
        assertTrue(phone.press("Cancel"));
        assertFalse(seen("AUTOINJECTOR BC2000456 connection from the phone"));

        phone.open("betaconnect:selectDevice?serialNumber=BC2000456");
        assertTrue(phone.press("Pair"));
        see("JAVASCRIPT javascript:resetDeviceTable();addDevice('BC2000456','','isRegistering');reloadDeviceTable();");
        // Selecting the device again while it registers shows the wait notice instead of the
        // pairing choice.
        phone.open("betaconnect:selectDevice?serialNumber=BC2000456");
        see("DIALOG 'Please wait': The autoinjector is being paired. [OK]");
        see("JAVASCRIPT javascript:resetDeviceTable();addDevice('BC2000456','Version: 2.1.7','isRegistered');reloadDeviceTable();");
        assertTrue(requested("POST /betaconnect/mobile-init {\"session_token\":\"demo-session\""));
        synced(4, "BC2000456");

        phone.press("OK");
        phone.open("betaconnect:selectDevice?serialNumber=BC2000456");
        // Lines are counted from here, so the Not paired line seen at the start cannot satisfy the
        // check.
        int unpaired = screen.size();
        assertTrue(phone.press("Unpair"));
        seeAfter(unpaired, "JAVASCRIPT javascript:resetDeviceTable();addDevice('BC2000456','','Not paired');reloadDeviceTable();");
        see("AUTOINJECTOR BC2000456 disconnected");
        int back = screen.size();
        phone.open("betaconnect:back");
        seeAfter(back, "SCREEN WebViewActivity");
        // With locale ar_SA the app must post that locale to the server within 10 s.
        phone.open("betaconnect:updateUserSession?locale=ar_SA&session_token=demo-session");
        assertTrue(phone.runUntil(() -> requested("POST /betaconnect/locale-mobile-copy {\"locale\":\"ar_SA\"}"), 10_000));
    }
}
