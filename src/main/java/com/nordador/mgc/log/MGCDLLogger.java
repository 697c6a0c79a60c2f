/*
 * Static forwarders to android.util.Log that take the same tag, message and throwable arguments as
 * Log. Code in the device library calls these instead of Log, so one build flag can silence every
 * level below error.
 */
package com.nordador.mgc.log;

import android.util.Log;

import com.nordador.mybetaapp.BuildConfig;

/**
 * Wraps android.util.Log for the device library. i, d and w write only when
 * BuildConfig.IS_APP_LOGS_ENABLED is set; errors are always written.
 */
public class MGCDLLogger {

    /**
     * The private constructor keeps the class a holder of static methods only.
     */
    private MGCDLLogger() {
        // avoid instantiation
    }

    public static void i(String tag, String message) {
        if (BuildConfig.IS_APP_LOGS_ENABLED) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (BuildConfig.IS_APP_LOGS_ENABLED) {
            Log.d(tag, message);
        }
    }

    /**
     * The throwable overloads hand the exception to Log, which appends its stack trace to the
     * message.
     */
    public static void d(String tag, String message, Throwable throwable) {
        if (BuildConfig.IS_APP_LOGS_ENABLED) {
            Log.d(tag, message, throwable);
        }
    }

    public static void w(String tag, String message) {
        if (BuildConfig.IS_APP_LOGS_ENABLED) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (BuildConfig.IS_APP_LOGS_ENABLED) {
            Log.w(tag, message, throwable);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
