/*
 * Carries title, message and button text in intent extras to a new activity, which shows them with
 * BetaAppUtils.showAlert and ends itself once the dialog goes away.
 */
package com.nordador.mybetaapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.nordador.mybetaapp.utils.BetaAppUtils;

/**
 * Shows a plain alert where only a context is at hand, as in a broadcast receiver, and finishes
 * when the alert is dismissed.
 */
public class AlertActivity extends Activity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_OK = "ok";

    public static void show(Context context, String title, String message, String ok) {
        Intent intent = new Intent(context, AlertActivity.class);
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_OK, ok);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra arrives as null and is passed on to showAlert as it is.
        BetaAppUtils.showAlert(this, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE),
                intent.getStringExtra(EXTRA_OK), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener runs for the button and for a cancel alike, so the
                        // activity never stays open without its dialog.
                        finish();
                    }
                });
    }
}
