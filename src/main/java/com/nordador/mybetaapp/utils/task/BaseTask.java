/*
 * Runs one background computation per instance and hands its Result back on the main thread. start
 * makes execute run on the main thread, where status becomes RUNNING, onPreExecute runs and the
 * FutureTask goes to the shared executor. The worker calls produceResult and posts the outcome
 * from a finally block through the shared main-looper handler, whose handleMessage calls finish to
 * pick onCancelled or onResult and mark FINISHED. publishProgress reaches onProgressUpdate through
 * the same handler, and the taskInvoked and taskCancelled flags are shared by the worker,
 * FutureTask.done and cancel.
 */
package com.nordador.mybetaapp.utils.task;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordador.mgc.utils.ThreadUtils;
import com.nordador.mybetaapp.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseTask<T, Progress> {

    private static final int MESSAGE_POST_RESULT   = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static Handler sharedHandler;

    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    /**
     * One thread for every BaseTask, so tasks run one at a time in submission order and a slow
     * produceResult delays all later tasks.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    //==== Instance fields ===========================================================

    private final String logTag = getClass().getSimpleName();

    private final int count = COUNTER.incrementAndGet();

    private final Handler handler;
    private final Callable<Result<T>> worker;
    private final FutureTask<Result<T>> futureTask;

    private final String caller;

    private volatile Status status = Status.PENDING;

    /**
     * taskInvoked tells done() whether the worker ran and so already posted; taskCancelled is set
     * by cancel or by a throwing produceResult and makes finish choose onCancelled.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private final AtomicBoolean taskCancelled = new AtomicBoolean();

    //=================================================================================

    public BaseTask(String caller) {
        handler = getMainHandler();

        this.caller = caller;

        worker = new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;

                // Set first so that a cancel arriving mid-run leaves posting to this worker rather
                // than to done().
                taskInvoked.set(true);

                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    log("produceResult: " + getTaskLogInfo());

                    long start = System.currentTimeMillis();

                    try {
                        result = produceResult();
                    } finally {
                        long time = System.currentTimeMillis() - start;

                        log("produceResult: " + getTaskLogInfo() + " - took " + time + " ms");
                    }

                    Binder.flushPendingCommands();
                } catch (Throwable tr) {
                    // A throw counts as cancellation: finish later calls onCancelled with a null
                    // result, and the throwable still reaches the FutureTask, where done()
                    // rethrows it wrapped.
                    taskCancelled.set(true);
                    throw tr;
                } finally {
                    // Posting in finally means the main thread hears back even when produceResult
                    // throws.
                    postResult(result);
                }

                return result;
            }
        };

        futureTask = new FutureTask<Result<T>>(worker) {
            @Override
            protected void done() {
                try {
                    // get() succeeds only after the worker ran, and by then taskInvoked is set, so
                    // this call posts nothing.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Logger.w(logTag, e);
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing produceResult()",
                            e.getCause());
                } catch (CancellationException e) {
                    // If the task was cancelled before the executor reached it, the worker never
                    // ran, so a null result is posted here and finish routes it to onCancelled;
                    // after a cancel mid-run taskInvoked is set and the worker posts instead.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    /**
     * Runs on the shared executor thread at background priority; cancel(true) only interrupts that
     * thread, so long work ends early only if it checks isCancelled or a CancellationState.
     */
    public abstract Result<T> produceResult();

    public abstract void onResult(Result<T> result);

    protected void onProgressUpdate(Progress progress) {}

    protected void onPreExecute() {}

    /**
     * Main-thread counterpart of onResult for cancelled or failed runs; result can be null here.
     */
    protected void onCancelled(Result<T> result) {}

    /**
     * execute must run on the main thread, so a call from another thread is posted and status
     * stays PENDING until it runs; two such calls both get posted and the second throws.
     */
    public void start() {
        if (ThreadUtils.isMainThread()) {
            execute();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }
    }

    /**
     * The flag is set even when the future has already completed, so a result still queued for the
     * main thread goes to onCancelled; the return value is false in that case.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        taskCancelled.set(true);
        return futureTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return taskCancelled.get();
    }

    //==== Getters/setters ============================================================

    public final Status getStatus() {
        return status;
    }

    //=================================================================================

    protected final void publishProgress(Progress values) {
        if (!isCancelled()) {
            handler.obtainMessage(MESSAGE_POST_PROGRESS,
                    new AsyncTaskProgress<T, Progress>(this, values)).sendToTarget();
        }
    }

    private void postResult(Result<T> result) {
        handler.obtainMessage(MESSAGE_POST_RESULT,
                new AsyncTaskResult<T, Progress>(this, result)).sendToTarget();
    }

    private void postResultIfNotInvoked(Result<T> result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * The cancel flag is read at delivery time, so a cancel after produceResult returned but
     * before this runs still yields onCancelled.
     */
    private void finish(Result<T> result) {
        if (isCancelled()) {
            log("onCancelled: " + getTaskLogInfo() + ", " + result);
            onCancelled(result);
        } else {
            log("onResult: " + getTaskLogInfo() + ", " + result);
            onResult(result);
        }
        status = Status.FINISHED;
    }

    /**
     * The PENDING check makes each instance single-use: a second start after FINISHED throws.
     */
    private void execute() {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already " +
                            "running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already " +
                            "been executed (a task can be executed only once)");
            }
        }

        status = Status.RUNNING;

        log("onPreExecute: " + getTaskLogInfo());

        onPreExecute();

        EXECUTOR.execute(futureTask);
    }

    protected String getTaskLogInfo() {
        return "Task #" + count + ", caller = " + getTaskCaller();
    }

    protected String getTaskCaller() {
        return caller;
    }

    protected void log(String msg) {
        Logger.d(logTag, msg);
    }

    protected void logE(String msg) {
        Logger.e(logTag, msg);
    }

    protected void logE(String msg, Exception e) {
        Logger.e(logTag, msg, e);
    }

    protected CancellationState createCancellationState() {
        return new CancellationState() {
            @Override
            public boolean isCancelled() {
                return BaseTask.this.isCancelled();
            }
        };
    }

    //=================================================================================

    private static Handler getMainHandler() {
        synchronized (BaseTask.class) {
            if (sharedHandler == null) {
                sharedHandler = new MainTaskHandler<>();
            }
            return sharedHandler;
        }
    }

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link #onResult} or {@link #onCancelled} has finished.
         */
        FINISHED,
    }

    /**
     * Bound to the main looper, so finish and onProgressUpdate run on the main thread whichever
     * thread sent the message; each message object carries its target task.
     */
    private static class MainTaskHandler<T, Progress> extends Handler {
        MainTaskHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    AsyncTaskResult<T, Progress> result =
                            (AsyncTaskResult<T, Progress>) msg.obj;
                    result.mTask.finish(result.mData);
                    break;
                case MESSAGE_POST_PROGRESS:
                    AsyncTaskProgress<T, Progress> progress =
                            (AsyncTaskProgress<T, Progress>) msg.obj;
                    progress.mTask.onProgressUpdate(progress.mData);
                    break;
            }
        }
    }

    private static class AsyncTaskResult<T, Progress> {
        final BaseTask<T, Progress> mTask;
        final Result<T> mData;

        AsyncTaskResult(BaseTask<T, Progress> task, Result<T> data) {
            mTask = task;
            mData = data;
        }
    }

    private static class AsyncTaskProgress<T, Progress> {
        final BaseTask<T, Progress> mTask;
        final Progress mData;

        AsyncTaskProgress(BaseTask<T, Progress> task, Progress data) {
            mTask = task;
            mData = data;
        }
    }

}
