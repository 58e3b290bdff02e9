/*
 * Singleton uncaught-exception handler that logs each crash through XLog and the standard error
 * stack trace. It then passes the crash on to whatever default handler was in place when install
 * ran, so the platform's normal crash handling still follows.
 */
package com.jaldanex.faceanimator;

import com.elvishew.xlog.XLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return Holder.INSTANCE;
    }

    private void logCrash(Throwable ex) {
        XLog.e("=========CrashHandler unCaughtException begin==================");
        ex.printStackTrace();
        XLog.e("UnCaught exception", ex);
        XLog.i(TAG, "===========WANGING!======CrashHandler uncaughtException======END=====");
    }

    public void install() {
        // Saves the previous default before replacing it; uncaughtException forwards to this saved
        // handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logCrash(ex);
        defaultHandler.uncaughtException(thread, ex);
    }

    private static class Holder {
        private static final CrashHandler INSTANCE = new CrashHandler();
    }
}
