/*
 * Paces a loop to about 30 calls per second by sleeping until each frame's slot on a fixed
 * schedule counted from a start time. An instance keeps its count and start time between calls, so
 * each paced loop needs its own. reset makes the next call begin a fresh schedule.
 */
package com.jaldanex.faceanimator.util;

/**
 * 限制帧率
 */
public final class FrameRateLimiter {

  /**
   * 33,333,333 ns is about one thirtieth of a second.
   */
  private long frameIntervalNanos  = 33333333L;
  private int  frameCount;
  private long startNanos;

  public void waitForNextFrame() {
    try {
      // The schedule restarts on the first call and after 600000 frames, which is about 5.6 hours
      // at 30 fps.
      if (frameCount == 0 || frameCount > 600000) {
        startNanos = System.nanoTime();
        frameCount = 0;
      }

      // Frame 2 is due at 66.7 ms; if 50 ms have passed, the call sleeps 16.7 ms. A late frame
      // does not sleep, and later frames run without pause until the schedule catches up.
      long presentationTimeNanos = frameCount++ * frameIntervalNanos;
      long sleepNanos = presentationTimeNanos - (System.nanoTime() - startNanos);

      if (sleepNanos > 0) {
        // Thread.sleep takes milliseconds plus a nanosecond remainder below 1,000,000, hence the
        // split.
        Thread.sleep(sleepNanos / 1000000L, (int) (sleepNanos % 1000000L));
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
      // Restored so a loop that checks for interruption stops.
      Thread.currentThread().interrupt();
    }
  }

  public void reset() {
    startNanos = 0;
    frameCount = 0;
  }
}
