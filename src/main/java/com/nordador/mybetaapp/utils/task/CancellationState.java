/*
 * Lets long-running work poll whether its owning task has been cancelled.
 */
package com.nordador.mybetaapp.utils.task;

public interface CancellationState {
    boolean isCancelled();
}
