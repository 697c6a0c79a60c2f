package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.nordador.mgc.device.cpp.MGC;
import com.nordador.mybetaapp.background.service.DeviceCommunicationService;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startWithoutServerShowsErrorCodeAndOkFinishesSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        app.getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("SERVER", "{\"desktop_domain\":\"localhost:" + port + "\",\"mobile_domain\":\"localhost:" + port + "\"}")
                .commit();
        host.AndroidHost.setNetwork(app, true);

        // The application's start: context, channels, the native library and the service.
        assertNotNull(ApplicationState.getAppContext());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(Constants.NotificationChannelSpec.AUTOINJECTOR_SYNC.id));
        int[] major = new int[1], minor = new int[1], build = new int[1];
        assertEquals(0, MGC.MGCAPI_GetMGCVersion(major, minor, build));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DeviceCommunicationService.class.getName(), service.getComponent().getClassName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashScreen.class.getName());
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launcher).setup();

        AlertDialog dialog = null;
        long deadline = System.currentTimeMillis() + 10_000;
        while (dialog == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(20);
        }
        assertNotNull("no error dialog", dialog);
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().endsWith("(error code: A004)"));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
