/*
 * Runs background tasks on one process-wide thread pool, built the first time getInstance is
 * called.
 */
package com.jaldanex.faceanimator.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackgroundExecutor {

  private final ThreadPoolExecutor executor;

  private static class Holder {

    /**
     * The holder class initializes only on its first use, so exactly one executor is built,
     * without locking.
     */
    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();
  }

  private BackgroundExecutor() {
    ThreadFactory threadFactory = new ThreadFactory() {
      private final AtomicInteger counter = new AtomicInteger(1);

      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
      }
    };

    int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    // With 8 cores: core = max(2, min(7, 4)) = 4 and max = 17; with 1 core: core = max(2, min(0,
    // 4)) = 2 and max = 3.
    int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    int KEEP_ALIVE_TIME = 30;

    // New tasks go to core threads first, then to this 128-slot queue, then to extra threads up to
    // the max; past that the default policy throws RejectedExecutionException.
    LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
    executor = new ThreadPoolExecutor(
        CORE_POOL_SIZE, MAX_POOL_SIZE,
        KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue, threadFactory
    );
    // Idle core threads also exit after 30 seconds, so an idle pool keeps no threads.
    executor.allowCoreThreadTimeOut(true);
  }

  public static BackgroundExecutor getInstance() {
    return Holder.INSTANCE;
  }

  public void execute(Runnable runnable) {
    // A null task is dropped silently, where the pool itself would throw NullPointerException.
    if (runnable != null) {
      executor.execute(runnable);
    }
  }
}
