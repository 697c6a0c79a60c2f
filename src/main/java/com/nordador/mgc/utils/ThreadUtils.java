package com.nordador.mgc.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, whose looper MGCDLFrameWork hands over once through init.
 */
public class ThreadUtils {

    private static Handler mainHandler;

    private ThreadUtils() {
        // avoid instantiation
    }

    public static synchronized void init(Looper mainLooper) {
        mainHandler = new Handler(mainLooper);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
