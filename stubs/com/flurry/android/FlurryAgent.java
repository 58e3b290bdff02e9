package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: events go to the log only.
 */
public class FlurryAgent {
    static final String TAG = "Flurry";

    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    /**
     * Stand-in for the agent builder: the settings are taken and dropped, and build starts the
     * stand-in agent, which only logs.
     */
    public static class Builder {
        public Builder withDataSaleOptOut(boolean value) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean value) {
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean value) {
            return this;
        }

        public Builder withLogLevel(int value) {
            return this;
        }

        public Builder withPerformanceMetrics(int value) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "started");
        }
    }
}
