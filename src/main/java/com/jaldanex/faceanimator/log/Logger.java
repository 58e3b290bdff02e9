package com.jaldanex.faceanimator.log;

import e.b.a.e_2;

public class Logger {
    /**
     * Info lines get the "FaceAnimator:" prefix. Warnings carry only the tag and message.
     */
    public static void logInfo(String tag, String msg) {
        e_2.b("FaceAnimator:" +tag + ":" + msg);
    }

    public static void logWarning(String tag, String msg) {
        e_2.d(tag + ":" + msg);
    }
}
