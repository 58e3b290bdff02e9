/*
 * Runs a periodic task on one scheduler thread with a fixed delay between runs. The singleton is
 * built lazily with double-checked locking on a volatile field, and init must run before start to
 * supply the ActivityManager and the interval.
 */
package com.jaldanex.faceanimator.cache;

import android.app.ActivityManager;
import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MemoryMonitor implements Runnable {

    private static volatile MemoryMonitor INSTANCE;
    private ActivityManager activityManager;
    private ScheduledExecutorService executor;
    private boolean paused = false;
    private long intervalMs;

    public static MemoryMonitor getInstance() {
        if (INSTANCE == null) {
            synchronized (MemoryMonitor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MemoryMonitor();
                }
            }
        }
        return INSTANCE;
    }

    private MemoryMonitor() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    public void init(Context ctx, long intervalMs) {
        activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        this.intervalMs = intervalMs;
    }

    /**
     * scheduleWithFixedDelay rejects a delay of zero or less with IllegalArgumentException, so
     * init must first set a positive interval. The first run is immediate, and each later one
     * starts intervalMs after the previous run ends.
     */
    public void start() {
        executor.scheduleWithFixedDelay(this, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
    }

    /**
     * The task stays scheduled and the executor thread keeps running; run simply returns early.
     */
    public void pause() {
        paused = true;
    }
}
