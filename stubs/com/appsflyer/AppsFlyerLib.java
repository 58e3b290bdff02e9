package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK: nothing is sent anywhere, events go to the log, and
 * conversion data reaches the listener only when a caller hands it in through deliverConversionData.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    public void enableFacebookDeferredApplinks(boolean enabled) {
    }

    public void start(Context context) {
        Log.i(TAG, "start, listener " + (listener != null ? "set" : "not set"));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "logEvent " + eventName + " " + values);
    }

    /**
     * Hands conversion data to the listener given to init, as the service does after start.
     */
    public void deliverConversionData(Map<String, Object> conversionData) {
        if (listener != null) {
            listener.onConversionDataSuccess(conversionData);
        }
    }
}
