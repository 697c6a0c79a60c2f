/*
 * Checks that a pairing the server refuses shows the server's message on the devices screen, both
 * before login and for an autoinjector that belongs to another account. The server holds BC3000789
 * under another session, and that autoinjector is placed nearby before the app starts. pairRefused
 * then runs the pairing twice: once straight after launch, and once after a session is supplied.
 * Both runs must show the same table states: Not paired, isRegistering, the failure dialog, then
 * Not paired again.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import autoinjector.Autoinjector;
import host.AndroidHost;

/** A registration the server refuses, before login or for another account, shows its message on the devices screen. */
public class RefusedPairingTest extends AppTest {

    @Test
    public void pairingBeforeLoginAndAutoinjectorOfAnotherAccountShowServerMessages() throws Exception {
        startServer();
        // Registering the serial under a session the app never uses makes the second pairing fail
        // on ownership rather than on login.
        server.pair("BC3000789", "other-session");
        new Autoinjector("BC3000789", 2, 0, screen::add).placeNearby(app);
        AndroidHost.startDeviceService(app);
        shadowPermissionGranted();
        launch();
        see("SCREEN WebViewActivity");
        pairRefused("The session has expired. Please log in again.");
        phone.press("OK");
        // The log's size before going back makes seeAfter accept only the web view shown after the
        // return, not its first appearance.
        int back = screen.size();
        phone.open("betaconnect:back");
        seeAfter(back, "SCREEN WebViewActivity");

        // With demo-session logged in, the refusal changes from the expired-session message to the
        // other-account message.
        phone.open("betaconnect:updateUserSession?locale=en_US&session_token=demo-session");
        pairRefused("This autoinjector is already registered to another account.");
    }

    private void pairRefused(String message) {
        // Each step's checks start at the log size taken before it, so lines from the first run
        // cannot satisfy the second.
        int opened = screen.size();
        phone.open("betaconnect:bluetoothSetup?back=back");
        seeAfter(opened, "JAVASCRIPT javascript:resetDeviceTable();addDevice('BC3000789','','Not paired');reloadDeviceTable();");
        phone.open("betaconnect:selectDevice?serialNumber=BC3000789");
        int paired = screen.size();
        // press returns false when no Pair button is on screen, which fails the test.
        assertTrue(phone.press("Pair"));
        seeAfter(paired, "JAVASCRIPT javascript:resetDeviceTable();addDevice('BC3000789','','isRegistering');reloadDeviceTable();");
        seeAfter(paired, "DIALOG 'Pairing failed': " + message);
        seeAfter(paired, "JAVASCRIPT javascript:resetDeviceTable();addDevice('BC3000789','','Not paired');reloadDeviceTable();");
    }
}
