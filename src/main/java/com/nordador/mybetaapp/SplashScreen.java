/*
 * Runs the app's startup steps behind a splash layout and then hands over to WebViewActivity.
 * onResume starts the INIT_LOCALE task through a TaskFragment. Its success starts LOAD_STRINGS,
 * and that success launches WebViewActivity, delayed so the splash stays up for at least
 * SPLASH_TIME_OUT after this instance was created. The callbacks are attached only between onStart
 * and onStop. A failure in either step shows a non-cancellable error dialog that finishes the
 * activity when dismissed.
 */
package com.nordador.mybetaapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.nordador.mybetaapp.utils.BetaAppConfig;
import com.nordador.mybetaapp.utils.NetworkTaskErrors;
import com.nordador.mybetaapp.utils.task.TaskCallback;
import com.nordador.mybetaapp.utils.task.TaskFragment;
import com.nordador.mybetaapp.utils.task.TaskFragment.TaskId;

public class SplashScreen extends BaseActivity {

    /**
     * Static, so it outlives a recreated activity: onCreate resets it only on a fresh launch,
     * which keeps onResume from restarting the locale task after a configuration change.
     */
    private static boolean TASK_STARTED = false;
    public static boolean INITIALIZATION_PASSED = false;
    /**
     * Creation time of this instance, used by startNewActivity as the base for the minimum splash
     * duration.
     */
    private final long start = System.currentTimeMillis();
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread.
     */
    private final Handler handler = new Handler(ApplicationState.getAppContext().getMainLooper());
    /**
     * Non-null only while a launch is pending; onStart and onStop use it to decide whether to run
     * or cancel delayedPostInitAction.
     */
    private Intent postInitIntent = null;
    /**
     * Clears the pending intent after launching so a later onStart cannot start WebViewActivity
     * twice, and finishes so the splash leaves the back stack.
     */
    private final Runnable delayedPostInitAction = new Runnable() {
        @Override
        public void run() {
            startActivity(postInitIntent);
            postInitIntent = null;
            finish();
        }
    };

    private final TaskCallback initLocaleTaskCallback = new TaskCallback<String>() {
        @Override
        public void onSuccess(String locale) {
            log("initLocaleTaskCallback.onSuccess: initialized locale = "+ locale +", going to start LoadStringsTask..");
            String taskTag = getLogTag() +".InitLocaleTask.success";
            // Strings are loaded only after the locale step succeeds; the tag records which step
            // started the task.
            TaskFragment.find(SplashScreen.this).startTask(TaskId.LOAD_STRINGS, taskTag, null);
        }
        @Override
        public void onError(@NonNull Exception e) {
            NetworkTaskErrors.Type errorType = NetworkTaskErrors.getErrorType(e);
            log("initLocaleTaskCallback.onError: failed with locale initialization, errorType = "+ errorType, e);
            showErrorDialog(errorType);
        }
        @Override
        public void showProgressIndicator(boolean show) {}
    };

    private final TaskCallback loadStringsTaskCallback = new TaskCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            log("loadStringsTaskCallback.onSuccess: going to start WebViewActivity..");
            Intent intent = new Intent(SplashScreen.this, WebViewActivity.class);
            startNewActivity(intent);
        }
        @Override
        public void onError(@NonNull Exception e) {
            NetworkTaskErrors.Type errorType = NetworkTaskErrors.getErrorType(e);
            log("loadStringsTaskCallback.onError: failed with loading strings, errorType = "+ errorType, e);
            showErrorDialog(errorType);
        }
        @Override
        public void showProgressIndicator(boolean show) {}
    };

    //---------------------------
    // - overrides for super -
    //---------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only initialize when this activity is the root of its task; otherwise just finish.
        if (isTaskRoot()) {
            setContentView(R.layout.splash_screen);

            Intent intent = this.getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    log("Uri is: " + data.toString() + " for: " + intent.toString() + " type: " + getIntent().getType());
                } else {
                    log("Uri is null for intent: " + intent.toString() + " type: " + getIntent().getType());
                }
            } else {
                log("Intent is null");
            }

            // A null bundle means a fresh start, so the task fragment is added and the static flag
            // cleared; after recreation both are left as they were.
            if (savedInstanceState == null) {
                TaskFragment.addTo(this);
                TASK_STARTED = false;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        TaskFragment taskFragment = TaskFragment.find(this);
        taskFragment.registerCallback(TaskId.INIT_LOCALE, initLocaleTaskCallback);
        taskFragment.registerCallback(TaskId.LOAD_STRINGS, loadStringsTaskCallback);

        // A delayed launch that onStop cancelled runs here at once, when the activity is visible
        // again.
        if (postInitIntent != null) {
            delayedPostInitAction.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The static flag makes this run once per fresh launch, not on every resume.
        if (!TASK_STARTED) {
            TASK_STARTED = true;
            TaskFragment.find(this).startTask(TaskId.INIT_LOCALE, getLogTag() +".onResume", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        TaskFragment taskFragment = TaskFragment.find(this);
        taskFragment.unregisterCallback(TaskId.INIT_LOCALE);
        taskFragment.unregisterCallback(TaskId.LOAD_STRINGS);

        // Cancels the pending launch while stopped; postInitIntent is kept so that onStart can run
        // it.
        if (postInitIntent != null) {
            handler.removeCallbacks(delayedPostInitAction);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Drops pending tasks and their results so none are delivered after the user backs out of
        // the splash.
        TaskFragment.find(this).discardTasksAndResults();
    }

    //---------------------------
    // - internals -
    //---------------------------

    private void showErrorDialog(NetworkTaskErrors.Type errorType) {
        InfoDialog.Spec spec = new InfoDialog.SpecBuilder()
                .setTitleKey("errorTitle")
                .setTitleDefault("Error")
                .setErrorType(errorType)
                .setCancellable(false)
                .setFinishActivityOnDismiss(true)
                .build();
        InfoDialog.show(getSupportFragmentManager(), spec);
    }

    /**
     * Example: if init took 700 ms, the launch is posted after SPLASH_TIME_OUT minus 700 ms; if
     * init took longer than SPLASH_TIME_OUT, WebViewActivity starts at once.
     */
    private void startNewActivity(@NonNull Intent intent) {
        INITIALIZATION_PASSED = true;

        //Keep the splash screen visible for at least 2 seconds before launching the next activity:
        long quickLaunchDuration = System.currentTimeMillis() - start;
        if (quickLaunchDuration < BetaAppConfig.SPLASH_TIME_OUT) {
            postInitIntent = intent;
            handler.postDelayed(delayedPostInitAction, BetaAppConfig.SPLASH_TIME_OUT - quickLaunchDuration);
            //If the activity gets stopped before then, onStart() runs delayedPostInitAction when it becomes visible again.
        } else {
            startActivity(intent);
            finish();
        }
    }
}
