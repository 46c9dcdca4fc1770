/*
 * Thin wrappers over android.util.Log: debug and error keep the caller's tag, while log writes at
 * info level under the fixed "CysaRel" tag.
 */
package com.cysarel.util;

import android.util.Log;

public class AdLogger {
    private static final String TAG = "CysaRel";
    public static boolean debug = false;

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
