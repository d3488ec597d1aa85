/*
 * Wraps android.util.Log so that each level writes only when BuildConfig.DEBUG is true and does
 * nothing in release builds.
 */
package com.fensafen.dcloud.decomessage.util;

import com.fensafen.dcloud.decomessage.BuildConfig;

/**
 * Log output of the app, written only in debug builds.
 */
public final class Log {

    public static void d(String tag, String msg) {
        // BuildConfig.DEBUG is a compile-time constant, so in release builds the call inside is
        // dropped.
        if (BuildConfig.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.e(tag, msg);
        }
    }
}
