package com.nordador.mybetaapp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Milliseconds since the epoch as local date and time for log lines, e.g. "2026-12-18 09:30:05.120".
     */
    public static String formatForDebug(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
    }
}
