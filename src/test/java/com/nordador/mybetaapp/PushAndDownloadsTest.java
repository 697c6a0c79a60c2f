/*
 * Push tokens must reach the server whether they come before or after the session. Push messages
 * must become notifications on the reminders channel, and channels must carry English names first
 * and localized names once strings load. Downloads from the web page must be queued with headers,
 * then shared on success or reported on failure.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;

import host.AndroidHost;

/** Push messages, notification channels and downloads from the web app. */
public class PushAndDownloadsTest extends AppTest {

    @Test
    public void pushTokenBeforeTheSessionIsPostedWhenTheSessionArrives() throws Exception {
        openWebApp();
        // The token comes before any session is known, so it can only be posted once session-a
        // arrives; the server is polled up to 5 s for it.
        AndroidHost.newPushToken(app, "push-token-1");
        phone.open("betaconnect:updateUserSession?locale=en_US&session_token=session-a");
        assertTrue(phone.runUntil(() -> "push-token-1".equals(server.pushToken("session-a")), 5000));
    }

    @Test
    public void pushTokenAfterTheSessionIsPostedAtOnce() throws Exception {
        openWebApp();
        phone.open("betaconnect:updateUserSession?locale=en_US&session_token=session-b");
        // The pause lets the session update settle before the token arrives, so this covers
        // posting at once.
        phone.run(1500);
        AndroidHost.newPushToken(app, "push-token-2");
        assertTrue(phone.runUntil(() -> "push-token-2".equals(server.pushToken("session-b")), 5000));
    }

    @Test
    public void pushMessageReplacesTheOneWithItsTagAndOpensTheApp() throws Exception {
        AndroidHost.pushMessage(app, "reminder", "Time for your injection");
        // Both messages use the same tag, so the second must replace the first and leave one
        // active notification.
        AndroidHost.pushMessage(app, "reminder", "Injection due now");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, notifications.getActiveNotifications().length);
        android.app.Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals(Constants.NotificationChannelSpec.INJECTION_REMINDERS.id, shown.getChannelId());
        assertEquals("Injection due now", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The notification's content intent must start SplashScreen.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());

        // A message built from a data bundle alone, with no notification part, goes straight to
        // the messaging service and must add no notification.
        android.os.Bundle dataOnly = new android.os.Bundle();
        dataOnly.putString("reminder", "data");
        com.google.firebase.messaging.RemoteMessage message = new com.google.firebase.messaging.RemoteMessage(dataOnly);
        org.robolectric.Robolectric.buildService(com.nordador.mybetaapp.fcm.MyBetaAppFirebaseMessagingService.class)
                .create().get().onMessageReceived(message);
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void channelsAreCreatedInEnglishAndRenamedWhenStringsLoad() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        NotificationChannel sync = notifications.getNotificationChannel(Constants.NotificationChannelSpec.AUTOINJECTOR_SYNC.id);
        // Before strings load, the channels carry English defaults; after the web app loads
        // strings, the sync channel is renamed and the reminders channel name stays.
        assertEquals("Injections synchronization", sync.getName().toString());
        openWebApp();
        assertTrue(phone.runUntil(() -> "Autoinjector synchronization".contentEquals(
                notifications.getNotificationChannel(Constants.NotificationChannelSpec.AUTOINJECTOR_SYNC.id).getName()), 5000));
        assertEquals("Injection reminders", notifications.getNotificationChannel(
                Constants.NotificationChannelSpec.INJECTION_REMINDERS.id).getName().toString());
    }

    @Test
    public void downloadIsQueuedWithHeadersSharedOnSuccessAndAlertedOnFailure() throws Exception {
        openWebApp();
        // The Content-Disposition header gives the file name; the queued request must carry a
        // Cookie header and an X-App- header, whose values the check leaves out.
        phone.download("https://localhost/report/42", "attachment; filename=\"injections.pdf\"", "application/pdf");
        see("DOWNLOAD queued 'injections.pdf' https://localhost/report/42 ");
        assertTrue(screen.toString(), seen("DOWNLOAD queued 'injections.pdf' https://localhost/report/42 [Pair{Cookie }, Pair{X-App-"));
        // A successful finish opens the system share chooser for the file.
        phone.deliver(AndroidHost.finishDownload(app, true));
        see("SYSTEM SCREEN chooser for android.intent.action.SEND");
        phone.back();

        // With no Content-Disposition the name comes from the last segment of the URL path.
        phone.download("https://localhost/report/43.pdf", null, "application/pdf");
        see("DOWNLOAD queued '43.pdf' https://localhost/report/43.pdf ");
        phone.deliver(AndroidHost.finishDownload(app, false));
        see("DIALOG 'Download failed': The file could not be downloaded. [OK]");
        assertTrue(phone.press("OK"));
        phone.run(200);
        // After OK the web app activity is on top again, so the alert closed without taking the
        // app with it.
        assertEquals(WebViewActivity.class, phone.top().getClass());

        int before = screen.size();
        // A completion for id 99, which the app never queued, must bring neither a system screen
        // nor a dialog, and an activity must still be on top.
        phone.deliver(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        assertFalse(screen.subList(before, screen.size()).stream().anyMatch(line -> line.startsWith("SYSTEM SCREEN") || line.startsWith("DIALOG")));
        assertNotNull(phone.top());
    }
}
