/*
 * Prints info messages at debug level with a FaceAnimator prefix, and warnings at error level
 * without it.
 */
package com.jaldanex.faceanimator.log;

import com.elvishew.xlog.XLog;

public class Logger {
    public static void logInfo(String tag, String msg) {
        XLog.d("FaceAnimator:" +tag + ":" + msg);
    }

    public static void logWarning(String tag, String msg) {
        XLog.e(tag + ":" + msg);
    }
}
