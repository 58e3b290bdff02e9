/*
 * Logs a named event, then sends it to AppsFlyer with its property map and to Flurry, using a
 * string-valued map only when properties exist.
 */
package com.jaldanex.faceanimator.analytics;

import com.appsflyer.AppsFlyerLib;
import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.log.Logger;
import com.flurry.android.FlurryAgent;

public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    public static void logEvent(String eventName) {
        Logger.logInfo(TAG, "onEvent " + eventName);
        dispatchEvent(new AnalyticsEvent(eventName));
    }

    private static void dispatchEvent(AnalyticsEvent event) {
        AppsFlyerLib.getInstance().logEvent(AppState.getInstance().getContext(), event.name, event.getProperties());
        // Mirrors the test in getStringProperties, which returns null when the map is empty, so
        // Flurry gets the call without properties instead.
        if (event.properties != null && !event.properties.isEmpty()) {
            FlurryAgent.logEvent(event.name, event.getStringProperties());
        } else {
            FlurryAgent.logEvent(event.name);
        }

    }
}
