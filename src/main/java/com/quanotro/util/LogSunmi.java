package com.quanotro.util;

import android.util.Log;

/**
 * The library's log, written to Android's log.
 */
public class LogSunmi {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
