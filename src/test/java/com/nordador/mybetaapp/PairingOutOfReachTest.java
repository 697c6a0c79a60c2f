/*
 * Pairs with an autoinjector that has gone out of reach. Through the GATT clients Robolectric
 * records for the device, it checks that each failed attempt is closed before the next one. It
 * then checks that a connection follows once the device is near again.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import java.util.List;

import org.junit.Test;

import autoinjector.Autoinjector;
import host.AndroidHost;

/** A connection attempt that fails before the link is set up is closed before the next one. */
public class PairingOutOfReachTest extends AppTest {

    @Test
    public void failedConnectionAttemptIsClosedAndTheNextOneConnects() throws Exception {
        startServer();
        Autoinjector autoinjector = new Autoinjector("BC2000456", 4, 0, screen::add);
        autoinjector.placeNearby(app);
        AndroidHost.startDeviceService(app);
        shadowPermissionGranted();
        launch();
        see("SCREEN WebViewActivity");
        phone.open("betaconnect:bluetoothSetup?back=continue");
        see("JAVASCRIPT javascript:resetDeviceTable();addDevice('BC2000456','','Not paired');reloadDeviceTable();");

        // The device leaves before Pair is pressed, so the attempts fail before the link is set
        // up.
        autoinjector.goAway();
        phone.open("betaconnect:selectDevice?serialNumber=BC2000456");
        assertTrue(phone.press("Pair"));
        assertTrue(screen.toString(), phone.runUntil(
                () -> seen("AUTOINJECTOR BC2000456 out of reach, the phone's connection attempt fails"), 40_000));
        assertTrue(phone.runUntil(() -> {
            List<BluetoothGatt> clients = clients(autoinjector);
            // More than one client means a retry happened; every client but the last, which may
            // still be trying, must be closed.
            return clients.size() > 1 && clients.subList(0, clients.size() - 1).stream().allMatch(gatt -> shadowOf(gatt).isClosed());
        }, 5000));

        int near = screen.size();
        autoinjector.comeNear();
        seeAfter(near, "AUTOINJECTOR BC2000456 connection from the phone");
    }

    private List<BluetoothGatt> clients(Autoinjector autoinjector) {
        // Robolectric's shadow of the remote device lists the BluetoothGatt clients opened for
        // that address, and the test takes the last one as the newest.
        return shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(autoinjector.address)).getBluetoothGatts();
    }
}
