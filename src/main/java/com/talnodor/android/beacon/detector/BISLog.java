/*
 * Static logging wrappers that pass messages to android.util.Log only when LOGGING_ENABLED is
 * true; with the flag set to false, as it is here, every call does nothing.
 */
package com.talnodor.android.beacon.detector;

import android.util.Log;

public class BISLog {
    /**
     * A compile-time constant, so setting it to true turns on all of the wrappers below at once.
     */
    private static final boolean LOGGING_ENABLED = false;

    public static void d(String TAG, String msg) {
        if (LOGGING_ENABLED) Log.d(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        if (LOGGING_ENABLED) Log.i(TAG, msg);
    }

    public static void e(String TAG, String msg, Exception e) {
        if (LOGGING_ENABLED) Log.e(TAG, msg, e);
    }

    public static void wtf(String TAG, String msg) {
        if (LOGGING_ENABLED) Log.wtf(TAG, msg);
    }

    public static void wtf(String TAG, String msg, Throwable exception) {
        if (LOGGING_ENABLED) Log.wtf(TAG, msg, exception);
    }

    public static void e(String TAG, String msg) {
        if (LOGGING_ENABLED) Log.e(TAG, msg);
    }

    private static void callDelegate(int logLevel, String msg) {
        if (BISDetector.logDelegate != null) {
            BISDetector.logDelegate.onBISLog(logLevel, msg);
        }
    }
}
