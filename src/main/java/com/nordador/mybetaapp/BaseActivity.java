package com.nordador.mybetaapp;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordador.mybetaapp.log.Logger;

/**
 * Base of the app's activities: logging under the class name, local broadcasts, and the restart
 * through SplashScreen when the process was started without it.
 */
public abstract class BaseActivity extends FragmentActivity {

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    protected void log(String message) {
        Logger.d(getLogTag(), message);
    }

    protected void log(String message, Throwable throwable) {
        Logger.d(getLogTag(), message + ": " + throwable);
    }

    protected void logI(String message) {
        Logger.i(getLogTag(), message);
    }

    /**
     * When the strings were never loaded in this process, as after the system recreated an
     * activity, the app starts over from SplashScreen and this activity finishes.
     *
     * @return true when the activity is finishing for the restart
     */
    protected boolean restartFromSplashScreenIfAppIsNotInitialized() {
        if (SplashScreen.INITIALIZATION_PASSED) {
            return false;
        }
        log("restartFromSplashScreenIfAppIsNotInitialized: restarting from " + SplashScreen.class.getSimpleName());
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        return true;
    }

    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
