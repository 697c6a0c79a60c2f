/*
 * Loads localized strings in the background and, when the run is not cancelled, passes this task
 * to a one-shot callback, whether or not loading succeeded.
 */
package com.nordador.mybetaapp.utils.task;

import com.nordador.mybetaapp.utils.LocalizedStrings;

public class LoadLocalizedStringsTask extends BaseTask<Void, Void> {

    private OnResultCallback onResultCallback;

    public LoadLocalizedStringsTask(String caller,  OnResultCallback resultCallback) {
        super(caller);
        this.onResultCallback = resultCallback;
    }

    @Override
    public Result<Void> produceResult() {
        return LocalizedStrings.loadStrings(getClass().getName(), createCancellationState());
    }

    @Override
    public void onResult(Result<Void> result) {
        if (onResultCallback != null) {
            onResultCallback.onResult(LoadLocalizedStringsTask.this);
            // Cleared after the first call so the callback fires at most once and the task stops
            // referencing the caller's callback.
            onResultCallback = null;
        }
    }

    public void clearOnResultCallback() {
        onResultCallback = null;
    }

    public interface OnResultCallback {
        void onResult(LoadLocalizedStringsTask task);
    }

}
