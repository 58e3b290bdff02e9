package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry agent builder, under the names the app calls: the settings are taken
 * and dropped, and a(Context, String) starts the stand-in agent, which only logs.
 */
public class c_2 {
    public static class a {
        public a c(boolean value) {
            return this;
        }

        public a b(boolean value) {
            return this;
        }

        public a d(boolean value) {
            return this;
        }

        public a e(int value) {
            return this;
        }

        public a f(i_2 value) {
            return this;
        }

        public void a(Context context, String apiKey) {
            Log.i(FlurryAgent.TAG, "started");
        }
    }
}
