/*
 * Receives a task's outcome and toggles a progress indicator while it runs.
 */
package com.nordador.mybetaapp.utils.task;

public interface TaskCallback<T> {
    void onSuccess(T payload);

    void onError(Exception exception);

    void showProgressIndicator(boolean indicate);
}
