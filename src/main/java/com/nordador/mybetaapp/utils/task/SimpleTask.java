/*
 * Splits a task's main-thread result into onSuccess with the payload or onError with the
 * exception, chosen by Result.success, for tasks that publish no progress.
 */
package com.nordador.mybetaapp.utils.task;

public abstract class SimpleTask<T> extends BaseTask<T, Void> {

    public SimpleTask(String caller) {
        super(caller);
    }

    @Override
    public void onResult(Result<T> result) {
        if (result.success) {
            onSuccess(result.payload);
        } else {
            onError(result.error);
        }
    }

    public abstract void onSuccess(T payload);

    public abstract void onError(Exception exception);

}
