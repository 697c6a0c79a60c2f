/*
 * Watches activity lifecycle and connectivity changes to warn about a lost Internet connection,
 * show unreachable dialogs, reload the web view screen and trigger a client version check. The
 * lifecycle callbacks keep the most recently created or resumed activity in a shared field, and
 * connectivity callbacks do nothing until that field is set. A checkClientVersion flag gates the
 * check: it runs on the first connected resume of a NewClientChecker activity, then again only
 * after a handled disconnect or after WebViewActivity is destroyed.
 */
package com.nordador.mybetaapp.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.nordador.mybetaapp.ApplicationState;
import com.nordador.mybetaapp.ManageDevicesActivity;
import com.nordador.mybetaapp.WebViewActivity;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.utils.connectivity.ConnectivityChangeHandler;

public class NetworkObserver implements Application.ActivityLifecycleCallbacks, ConnectivityChangeHandler {

    private static final String TAG = "NetworkObserver";

    /**
     * Minimum time in ms between two handled disconnect updates. Prevents the user from being
     * constantly bombarded with toast messages about the app being disconnected.
     */
    private static final int DISCONNECTED_STATE_HANDLING_DELAY = 500;

    /**
     * Last created or resumed activity; onActivityResumed compares its class before replacing it,
     * and onConnectivityChanged only acts once it is non-null.
     */
    private Activity activity = null;

    /**
     * True while a client version check is pending; it starts true so the first resume with
     * network runs the check.
     */
    private boolean checkClientVersion = true;

    /**
     * Time of the last toast shown for a disconnect; its initial zero lets the first disconnect
     * through.
     */
    private long lastDisconnectedStateHandledAt = 0;

    @Override
    public void onConnectivityChanged() {
        if (activity != null) {
            boolean isConnected = NetworkUtils.isAnyNetworkConnected();
            Logger.d(TAG, "onConnectivityChanged: isConnected = " + isConnected);
            if (!isConnected) {
                long now = System.currentTimeMillis();
                //debouncing the lost connection messaging. The message should only be shown once,
                //no matter what there's more than one of the "about disconnect" updates closely alongside
                if(now - lastDisconnectedStateHandledAt > DISCONNECTED_STATE_HANDLING_DELAY) {
                    lastDisconnectedStateHandledAt = now;
                    String reachableMessage = LocalizedStrings.getLocalizedString("reachableMessage", "You must be connected to the Internet to use this app.");
                    Toast toast = Toast.makeText(ApplicationState.getAppContext(), reachableMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();

                    // Each handled disconnect re-arms the version check for the next resume that
                    // finds a network.
                    checkClientVersion = true;
                }
            }
        } else {
            Logger.d(TAG, "onConnectivityChanged: no activity set yet, so doing nothing..");
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        this.activity = activity;
    }

    public void onActivityStarted(Activity activity) {
    }

    /**
     * The reload decision uses the previously stored activity, so it must be made before
     * this.activity is overwritten: resuming WebViewActivity reloads unless the previous activity
     * was ManageDevicesActivity, which includes WebViewActivity resuming after its own pause.
     */
    public void onActivityResumed(Activity activity) {
        Class aClass = activity.getClass();

        boolean needReload = false;
        if (WebViewActivity.class == aClass && this.activity.getClass() != ManageDevicesActivity.class) {
            needReload = true;
        }

        this.activity = activity;
        aClass = activity.getClass();

        Logger.d(TAG, "onActivityResumed: " + aClass + ", reload = " + needReload);

        // Offline: only WebViewActivity and ManageDevicesActivity get a dialog; online: the
        // version check may run.
        if (!NetworkUtils.isAnyNetworkConnected()) {
            Logger.d(TAG, "onActivityResumed: no network");
            if (WebViewActivity.class == aClass) {
                ((WebViewActivity) this.activity).showServerUnreachableDialog();
            } else if (ManageDevicesActivity.class == aClass) {
                ((ManageDevicesActivity) this.activity).showServerUnreachableDialog();
            }
        } else {
            Logger.d(TAG, "onActivityResumed: network is connected");
            isNewClientNeeded(this.activity);
        }

        // The reload runs after the network branch, so it also happens when the unreachable dialog
        // was just shown.
        if (needReload && WebViewActivity.class == aClass) {
            ((WebViewActivity) this.activity).reloadPage();
        }
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.d(TAG, "onActivityDestroyed: " + activity.getClass());
        Class aClass = activity.getClass();
        // Destroying WebViewActivity re-arms the version check for the next connected resume.
        if (WebViewActivity.class == aClass) {
            checkClientVersion = true;
        }
    }

    private void isNewClientNeeded(Activity activity) {
        Logger.d(TAG, "isNewClientNeeded()");

        // The flag is cleared before the call, so later resumes skip the check until a disconnect
        // or WebViewActivity destruction sets it true again.
        if (activity instanceof NewClientChecker && checkClientVersion){
            checkClientVersion = false;
            ((NewClientChecker)activity).checkNewClient();
        }
    }
}
