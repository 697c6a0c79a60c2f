package com.nordador.mybetaapp;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.utils.BetaAppUtils;

import java.util.ArrayList;

/**
 * Manages checks of preconditions required for the app's Bluetooth LE operations.
 */
public class BlePreconditionsHelper {
    private static final String TAG = BlePreconditionsHelper.class.getSimpleName();

    /**
     * Declaration order is the check order: getSupportedPreconditions walks values() in order, so
     * reordering these constants reorders the checks.
     */
    public enum BlePrecondition {
        BLUETOOTH_ENABLED,
        LOCATION_PERMISSION_GRANTED,
        LOCATION_SERVICE_ENABLED
    }

    /**
     * Preconditions in the order they should be checked.
     */
    private static final ArrayList<BlePrecondition> PRECONDITIONS = getSupportedPreconditions();

    /**
     * isPreconditionMet may be called for every precondition from the current index on.
     * startResolution is called for at most one precondition per reassess.
     */
    public interface Callback {
        boolean isPreconditionMet(BlePrecondition precondition);
        void startResolution(BlePrecondition precondition);
    }

    private static final String KEY_STATE_IS_RESOLVING = "isResolvingPrecondition";
    private static final String KEY_STATE_NEXT_INDEX = "nextPreconditionIndexToCheck";

    private final Callback callback;
    /**
     * While true, reassess does nothing; only onResolutionFinished clears it. The index ranges
     * from 0 to PRECONDITIONS.size(), and at size no precondition is checked.
     */
    private boolean isResolvingPrecondition = false;
    private int nextPreconditionIndexToCheck = 0;

    /**
     * Instantiates a new preconditions helper.
     *
     * @param callback A callback implementation to be used for checking and resolving preconditions.
     * @param savedState State previously returned by {@link #getState()}, or null.
     */
    public BlePreconditionsHelper(@NonNull Callback callback, @Nullable Bundle savedState) {
        this.callback = callback;
        if (savedState != null) {
            isResolvingPrecondition = savedState.getBoolean(KEY_STATE_IS_RESOLVING);
            // Missing keys read as false and 0, the same as a fresh start.
            nextPreconditionIndexToCheck = savedState.getInt(KEY_STATE_NEXT_INDEX);
        }

    }

    /**
     * Checks the preconditions for BLE operations and "resolves" the first unmet one.
     * Resolution of a precondition is started through the callback. Once it is finished,
     * {@link #onResolutionFinished} must be called.
     */
    public void reassess() {
        log("reassess: entered");
        if (isResolvingPrecondition) {
            log("reassess: we are still in resolution flow, so do nothing");
            return;
        }
        // assuming all conditions are checked in the right order which is consistent with
        // the order of preconditions
        for (int i = nextPreconditionIndexToCheck; i < PRECONDITIONS.size(); i++) {
            BlePrecondition conditionToCheck = PRECONDITIONS.get(i);
            boolean isMet = callback.isPreconditionMet(conditionToCheck);
            log("reassess: isPreconditionMet for " + conditionToCheck + " = " + isMet);
            if (!isMet) {
                // Set before startResolution so a reassess triggered from inside the callback
                // returns early instead of starting a second resolution.
                isResolvingPrecondition = true;
                log("reassess: need to start resolution flow for " + conditionToCheck);
                callback.startResolution(conditionToCheck);
                return;  // only first unmet precondition is "resolved" at a time
            }
        }
    }

    /**
     * Given unresolved precondition is "resolved" at the moment. Namely, the user interaction or system UI
     * required in that case and being asynchronously executed has been finished.
     * This must always be called once particular precondition resolution is finished, either
     * successfully or not.
     *
     * @param precondition Precondition resolution finished for.
     * @param success Whether or not the precondition has been met after the resolution.
     */
    public void onResolutionFinished(@NonNull BlePrecondition precondition, boolean success) {
        log("onResolutionFinished: " + precondition + ", success = " + success);
        isResolvingPrecondition = false;
        if (success) {
            // Checking resumes after the resolved one. For example, on Marshmallow and newer,
            // resolving LOCATION_PERMISSION_GRANTED (index 1) sets the index to 2. A precondition
            // not in the list gives indexOf -1, so checking restarts at 0.
            nextPreconditionIndexToCheck = PRECONDITIONS.indexOf(precondition) + 1;
        } else {
            // After a failed resolution the index equals size, so every later reassess on this
            // helper checks nothing.
            nextPreconditionIndexToCheck = PRECONDITIONS.size();
        }
    }

    /**
     * Gets a state suitable for passing to onSaveInstanceState().
     *
     * @return The state.
     */
    public Bundle getState() {
        final Bundle result = new Bundle();
        result.putBoolean(KEY_STATE_IS_RESOLVING, isResolvingPrecondition);
        result.putInt(KEY_STATE_NEXT_INDEX, nextPreconditionIndexToCheck);
        return result;
    }

    @Override
    public String toString() {
        return "BlePreconditionsHelper [preconditions=" + PRECONDITIONS + ", isResolvingPrecondition="
                + isResolvingPrecondition + ", nextPreconditionIndexToCheck=" + nextPreconditionIndexToCheck + "]";
    }

    private void log(String msg) {
        Logger.d(TAG, msg);
    }

    private static ArrayList<BlePrecondition> getSupportedPreconditions() {
        final ArrayList<BlePrecondition> supportedPreconditions = new ArrayList<>();
        // assuming preconditions follow the order they must be checked in
        for (BlePrecondition precondition : BlePrecondition.values()) {
            switch (precondition) {
                case BLUETOOTH_ENABLED:
                    supportedPreconditions.add(precondition);
                    break;
                case LOCATION_PERMISSION_GRANTED:
                case LOCATION_SERVICE_ENABLED:
                    if (BetaAppUtils.isAtLeastMarshmallow()) {
                        // location-related preconditions apply only on Marshmallow and newer
                        supportedPreconditions.add(precondition);
                    }
                    break;
                default:
                    // Any constant added to BlePrecondition needs a case here, or class loading
                    // fails with this exception.
                    throw new RuntimeException("unexpected precondition " + precondition);
            }
        }
        return supportedPreconditions;
    }
}
