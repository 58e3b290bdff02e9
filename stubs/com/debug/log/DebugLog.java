package com.debug.log;

import android.util.Log;

/**
 * Stand-in for the debug logging helper: writes each line to the Android log.
 */
public class DebugLog {
    public static void print(String msg) {
        Log.d("DebugLog", msg);
    }
}
