/*
 * Runs once for each process, before any activity, and sets up what later screens rely on. It
 * stores the application context in a static field and wires one observer to both activity
 * lifecycles and connectivity changes. It creates the notification channels and renames them
 * whenever localized strings arrive. It then starts the device framework and asks for the device
 * service.
 */
package com.nordador.mybetaapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordador.mgc.MGCDLFrameWork;
import com.nordador.mybetaapp.background.service.DeviceCommunicationService;
import com.nordador.mybetaapp.utils.BetaAppUtils;
import com.nordador.mybetaapp.utils.NetworkObserver;
import com.nordador.mybetaapp.utils.connectivity.ConnectivityChangeProviderFactory;

/**
 * The application: keeps the app context and starts what runs for the whole process, that is the
 * network observer, the notification channels, the MGC framework and the device communication
 * service.
 */
public class ApplicationState extends Application {

    /**
     * Set in onCreate; getAppContext returns null if it is read before that.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        NetworkObserver networkObserver = new NetworkObserver();
        registerActivityLifecycleCallbacks(networkObserver);
        // The same observer gets both activity lifecycle calls and connectivity changes.
        ConnectivityChangeProviderFactory.createConnectivityChangeProvider().register(this, networkObserver);

        BetaAppUtils.ensureNotificationChannelsExist(this, Constants.NotificationChannelSpec.values());
        IntentFilter stringsLoaded = new IntentFilter(Constants.Broadcasts.ACTION_LOCALIZED_STRINGS_LOADED_FROM_SERVER);
        stringsLoaded.addAction(Constants.Broadcasts.ACTION_LOCALIZED_STRINGS_LOADED_FROM_PREFS);
        // Registered on the application's local broadcast manager and never unregistered, so for
        // the life of the process it renames the channels each time strings load, whether from the
        // server or from preferences.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BetaAppUtils.updateNotificationChannelsLocalization(appContext, Constants.NotificationChannelSpec.values());
            }
        }, stringsLoaded);

        // startService only queues the start, so the service is created after this onCreate
        // returns, with the framework already started.
        MGCDLFrameWork.getInstance(this).start();
        startService(new Intent(this, DeviceCommunicationService.class));
    }
}
