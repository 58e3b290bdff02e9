package com.flurry.android;

/**
 * Stand-in for Flurry's performance-metrics flags, which the agent builder takes.
 */
public class FlurryPerformance {
    public static int ALL = 3;
}
