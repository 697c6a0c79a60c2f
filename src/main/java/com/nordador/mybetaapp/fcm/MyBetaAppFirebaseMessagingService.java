/*
 * Receives push traffic from Firebase Cloud Messaging. New tokens are passed to
 * InstanceIdTokenRegistrar for server registration. An incoming message that has a notification
 * payload is shown as a local notification whose tap opens SplashScreen. Messages without that
 * payload are only logged as errors.
 */
package com.nordador.mybetaapp.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordador.mybetaapp.Constants;
import com.nordador.mybetaapp.R;
import com.nordador.mybetaapp.SplashScreen;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.utils.DateUtils;

public class MyBetaAppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String firebaseToken) {
        log("onNewToken");
        // Registration is delayed until a session token is also known.
        InstanceIdTokenRegistrar.getInstance().handleFirebaseTokenUpdate(firebaseToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log("onMessageReceived: " +
                ", SentTime = " + DateUtils.formatForDebug(remoteMessage.getSentTime()) +
                ", MessageId = " + remoteMessage.getMessageId() +
                ", TTL = " + remoteMessage.getTtl());
        // getNotification returns null when the message has no notification payload, such as a
        // data-only message.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            String body = notification.getBody();
            String tag = notification.getTag();
            log("onMessageReceived: got notification, tag = " + tag + ", body = " + body);
            // The notification tag is reused as the local notification tag, so messages with the
            // same tag replace one another.
            showNotification(getApplicationContext(), body, tag);
        } else {
            logE("onMessageReceived: notification not found in remoteMessage");
        }
    }

    private static void showNotification(Context context, String text, String tag) {
        // The launcher action and category make the tap start the app as if from its launcher
        // icon.
        Intent intent = new Intent(context, SplashScreen.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 and an equal intent each time mean every notification shares one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // The channel must already exist on newer Android versions, or the notification is not
        // shown.
        String channelId = Constants.NotificationChannelSpec.INJECTION_REMINDERS.id;
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Android keys notifications by tag and id. The id is fixed at 0, so a repeated tag, null
        // included, overwrites the earlier notification.
        NotificationManagerCompat.from(context).notify(tag, 0, notification);
    }

    private static void log(String message) {
        Logger.d(TAG, message);
    }

    private static void logE(String message) {
        Logger.e(TAG, message);
    }

    private static final String TAG = "MyBetaAppFirebaseMessagingService";
}
