package com.nordador.mybetaapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import autoinjector.Autoinjector;
import host.AndroidHost;

/** A registration the server refuses shows its message on the devices screen. */
public class RefusedPairingTest extends AppTest {

    @Test
    public void autoinjectorOfAnotherAccountShowsServerMessage() throws Exception {
        startServer();
        server.pair("BC3000789", "other-session");
        new Autoinjector("BC3000789", 2, 0, screen::add).placeNearby(app);
        AndroidHost.startDeviceService(app);
        shadowPermissionGranted();
        launch();
        see("SCREEN WebViewActivity");
        phone.open("betaconnect:updateUserSession?locale=en_US&session_token=demo-session");
        phone.open("betaconnect:bluetoothSetup?back=back");
        see("JAVASCRIPT javascript:resetDeviceTable();addDevice('BC3000789','','Not paired');reloadDeviceTable();");
        phone.open("betaconnect:selectDevice?serialNumber=BC3000789");
        int paired = screen.size();
        assertTrue(phone.press("Pair"));
        see("JAVASCRIPT javascript:resetDeviceTable();addDevice('BC3000789','','isRegistering');reloadDeviceTable();");
        see("DIALOG 'Pairing failed': This autoinjector is already registered to another account.");
        seeAfter(paired, "JAVASCRIPT javascript:resetDeviceTable();addDevice('BC3000789','','Not paired');reloadDeviceTable();");
    }
}
