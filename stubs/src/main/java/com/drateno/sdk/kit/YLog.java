package com.drateno.sdk.kit;

import android.util.Log;

/**
 * Stand-in for the maker's logging kit: writes each line to android.util.Log under one tag.
 */
public class YLog {
    private static final String TAG = "drateno";

    private YLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String prefix, String message) {
        Log.d(TAG, prefix + message);
    }

    public static void d(String prefix, Throwable error) {
        Log.d(TAG, prefix, error);
    }

    public static void i(String prefix, String message) {
        Log.i(TAG, prefix + message);
    }

    public static void i(String prefix, Throwable error) {
        Log.i(TAG, prefix, error);
    }

    public static void v(String prefix, String message) {
        Log.v(TAG, prefix + message);
    }
}
