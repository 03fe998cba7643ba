/*
 * Wraps android.util.Log with one fixed tag and a process-wide level threshold. Each method logs
 * only when the stored level is below a cutoff tied to its severity, so raising the level silences
 * lower messages. The default of DEBUG drops v but keeps d, i, w and e.
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "BiometricSDKLogger";

    private static int level = Log.DEBUG;
    private static int ndkLogLevel = Log.DEBUG;

    public static void v(String message) {
        if (level < Log.DEBUG) {
            // The empty-string prefix turns a null message into the text "null" before it reaches
            // Log.
            Log.v(TAG, "" + message);
        }
    }

    public static void d(String message) {
        if (level < Log.INFO) {
            Log.d(TAG, "" + message);
        }
    }

    public static void e(String message) {
        if (level < Log.ASSERT) {
            Log.e(TAG, "" + message);
        }
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        LogHelper.level = level;

    }

    public static int getNdkLogLevel() {
        return ndkLogLevel;
    }

    public static void setNDKLogLevel(int ndkLogLevel) {
        LogHelper.ndkLogLevel = ndkLogLevel;
    }

    public static void i(String message) {
        if (level < Log.WARN) {
            Log.i(TAG, "" + message);
        }
    }

    public static void w(String message) {
        // w shares the cutoff used by i, so setting the level to WARN silences warnings as well as
        // info.
        if (level < Log.WARN) {
            Log.w(TAG, "" + message);
        }
    }

    public static void printStackTrace(Throwable tr) {
        // This call is not gated by level, so stack traces are always written.
        Log.e(TAG, Log.getStackTraceString(tr));
    }
}
