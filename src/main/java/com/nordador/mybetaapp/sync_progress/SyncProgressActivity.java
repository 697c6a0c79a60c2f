/*
 * Shows a sync progress card inside a container that the subclass layout must provide, driven by
 * callbacks from the SyncProgressSessionManager singleton. onPostCreate finds the container and
 * prepares the animation. If the manager already has an active session, it shows the card at once
 * without animation, then registers the listener; onDestroy unregisters it. STARTED and UPDATED
 * statuses create or refresh the card, and FINISHED and ACKNOWLEDGED remove it. The card's child
 * views are held in fields only while the card is on screen, and syncProgressView being null is
 * what tells the code the card is hidden.
 */
package com.nordador.mybetaapp.sync_progress;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordador.mybetaapp.BaseActivity;
import com.nordador.mybetaapp.Constants;
import com.nordador.mybetaapp.R;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity for showing sync progress view.
 *
 * To use this activity as your base activity you need to:
 * - extend it from SyncProgressActivity
 * - in your layout add container for sync progress view and point its id to R.id.sync_progress_view_container
 *
 * For example, your activity will change from this:
 * public class MyActivity extends BaseActivity
 *
 * to this:
 * public class MyActivity extends SyncProgressActivity
 * ...
 * <FrameLayout
 *     android:id="@+id/sync_progress_view_container"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent"/>
 *
 */
public abstract class SyncProgressActivity extends BaseActivity {

    /**
     * Set in onPostCreate and never cleared, unlike the card views below, which exist only while
     * the card is shown.
     */
    private FrameLayout syncProgressViewContainer;
    private View syncProgressView;
    private TextView serialNumberTextView;
    private TextView progressCountTextView;
    private ProgressBar progressBar;
    private Button acknowledgeBtn;
    private LayoutTransition layoutTransition;

    private SyncProgressSessionManager syncProgressSessionManager;

    /**
     * Applied to both the appearing and the disappearing transition.
     */
    private static final int SYNC_PROGRESS_VIEW_ANIMATION_DURATION = 300; // milliseconds

    private static final String KEY_SYNC_PROGRESS_VIEW_TITLE = "syncProgressViewTitle";
    private static final String KEY_SYNC_PROGRESS_VIEW_MESSAGE = "syncProgressViewMessage";
    private static final String KEY_SYNC_PROGRESS_VIEW_SERIAL_NUMBER_LABEL = "syncProgressViewSerialNumberLabel";
    private static final String KEY_SYNC_PROGRESS_VIEW_PROGRESS_LABEL = "syncProgressViewProgressLabel";
    private static final String KEY_SYNC_PROGRESS_VIEW_ACKNOWLEDGE_BUTTON = "syncProgressViewAcknowledgeButton";

    /**
     * Handed to LocalizedStrings.getLocalizedStrings each time the card is built; its keys must
     * match the KEY_ constants read back in showSyncProgressView.
     */
    private static final Map<String, String> SYNC_PROGRESS_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_SYNC_PROGRESS_VIEW_TITLE, "Loading injections");
            put(KEY_SYNC_PROGRESS_VIEW_MESSAGE, "Please do not turn off the autoinjector while loading is in progress");
            put(KEY_SYNC_PROGRESS_VIEW_SERIAL_NUMBER_LABEL, "Autoinjector serial number:");
            put(KEY_SYNC_PROGRESS_VIEW_PROGRESS_LABEL, "Loading progress:");
            put(KEY_SYNC_PROGRESS_VIEW_ACKNOWLEDGE_BUTTON, "OK");
        }
    };

    /**
     * Kept in a final field so the same instance is passed to registerListener and
     * unregisterListener.
     */
    private final SyncProgressSessionManager.Listener syncProgressListener = new SyncProgressSessionManager.Listener() {

        @Override
        public void onProgress(Constants.SyncProgress.Status status, SyncProgressInfo info) {

            switch (status) {

                case STARTED:
                case UPDATED:
                    // The first progress event while no card exists builds it with animation;
                    // later events only update the existing views.
                    if (syncProgressView == null) {
                        showSyncProgressView(info, true);
                    } else {
                        updateSyncProgressViewContent(info);
                    }
                    break;
                case FINISHED:
                case ACKNOWLEDGED:
                    hideSyncProgressView();
                    break;
                // Any status not handled above throws, so a new status value must be given a case
                // here.
                default:
                    throw new RuntimeException(getLogTag() + ": unexpected progress status " + status);
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate, so the subclass's content view is already set and the
        // container can be found.
        syncProgressViewContainer = findViewById(R.id.sync_progress_view_container);
        if (syncProgressViewContainer == null) {
            throw new RuntimeException("Usage of " + SyncProgressActivity.class.getName() + " requires activity layout" +
                    " to have container for syncProgressView. Make sure that your onCreate() sets up layout properly.");
        }

        layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(LayoutTransition.APPEARING, SYNC_PROGRESS_VIEW_ANIMATION_DURATION);
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, SYNC_PROGRESS_VIEW_ANIMATION_DURATION);

        syncProgressSessionManager = SyncProgressSessionManager.getInstance();

        // A session already active when the activity is created is shown immediately, without the
        // slide-in animation.
        SyncProgressInfo syncProgressInfo = syncProgressSessionManager.getLastEventInfoForActiveSession();
        if (syncProgressInfo != null) {
            showSyncProgressView(syncProgressInfo, false);
        }

        // Registered only after the restore above; the matching unregister is in onDestroy.
        syncProgressSessionManager.registerListener(syncProgressListener);
    }

    private void showSyncProgressView(SyncProgressInfo info, boolean animate) {

        // Calls made while a card is shown do nothing, and the passed info is ignored; updates go
        // through updateSyncProgressViewContent instead.
        if (syncProgressView == null) {

            // Inflated without attaching, so it is added later with addView, once the layout
            // transition for that addition has been chosen.
            syncProgressView = getLayoutInflater().inflate(R.layout.sync_progress_view, syncProgressViewContainer, false);

            LocalizedStrings.Info localizationInfo = LocalizedStrings.getLocalizedStrings(SYNC_PROGRESS_DEFAULT_LOCALIZATION);

            String title = localizationInfo.get(KEY_SYNC_PROGRESS_VIEW_TITLE);
            String message = localizationInfo.get(KEY_SYNC_PROGRESS_VIEW_MESSAGE);
            String syncLabel = localizationInfo.get(KEY_SYNC_PROGRESS_VIEW_SERIAL_NUMBER_LABEL);
            String progressLabel = localizationInfo.get(KEY_SYNC_PROGRESS_VIEW_PROGRESS_LABEL);
            String acknowledgeBtnText = localizationInfo.get(KEY_SYNC_PROGRESS_VIEW_ACKNOWLEDGE_BUTTON);

            ((TextView) syncProgressView.findViewById(R.id.title)).setText(title);
            ((TextView) syncProgressView.findViewById(R.id.message)).setText(message);
            ((TextView) syncProgressView.findViewById(R.id.serial_number_label)).setText(syncLabel);
            ((TextView) syncProgressView.findViewById(R.id.progress_label)).setText(progressLabel);

            serialNumberTextView = syncProgressView.findViewById(R.id.serial_number);
            progressCountTextView = syncProgressView.findViewById(R.id.progress_count);
            progressBar = syncProgressView.findViewById(R.id.progress);

            // For right-to-left text the serial number is aligned to the end, and the bar is
            // mirrored with scaleX -1 so it fills from the right.
            if (localizationInfo.isRtl()) {
                serialNumberTextView.setGravity(Gravity.END);
                progressBar.setScaleX(-1);
            }

            acknowledgeBtn = syncProgressView.findViewById(R.id.acknowledge_btn);
            acknowledgeBtn.setText(acknowledgeBtnText);
            // Tells the manager first and then hides the card locally; a second hide from a later
            // ACKNOWLEDGED callback is harmless, because hideSyncProgressView checks for null.
            acknowledgeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncProgressSessionManager.onSyncAcknowledged();
                    hideSyncProgressView();
                }
            });

            updateSyncProgressViewContent(info);
            // The transition must be set before addView for it to apply to this addition; null
            // makes the card appear without animation.
            syncProgressViewContainer.setLayoutTransition(animate ? layoutTransition : null);
            syncProgressViewContainer.addView(syncProgressView);
        }
    }

    private void updateSyncProgressViewContent(SyncProgressInfo info) {

        serialNumberTextView.setText(info.serialNumber);
        // For example, progress 3 and max 10 shows "3/10". The max is set before the progress
        // because ProgressBar clamps progress to the current max: with an old max of 5, setting
        // progress 8 first would store 5.
        progressCountTextView.setText(String.valueOf(info.progress) + "/" + info.max);
        progressBar.setMax(info.max);
        progressBar.setProgress(info.progress);
    }

    private void hideSyncProgressView() {

        if (syncProgressView != null) {

            // Removal is always animated, even when the card was shown without animation.
            syncProgressViewContainer.setLayoutTransition(layoutTransition);
            syncProgressViewContainer.removeView(syncProgressView);
            // Clearing these fields marks the card as hidden so the next show rebuilds it, and it
            // drops the references to the removed views.
            syncProgressView = null;
            serialNumberTextView = null;
            progressCountTextView = null;
            progressBar = null;
            acknowledgeBtn.setOnClickListener(null);
            acknowledgeBtn = null;
        }
    }

    /**
     * Nothing is saved; after re-creation the card is rebuilt from the manager's active session in
     * onPostCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Null when onPostCreate never reached the assignment, for example because the container
        // check threw.
        if (syncProgressSessionManager != null) {
            syncProgressSessionManager.unregisterListener(syncProgressListener);
        }
    }
}
