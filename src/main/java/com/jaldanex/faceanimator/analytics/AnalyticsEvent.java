/*
 * Holds an event name and an optional property map, and hands the map out as-is, as a new empty
 * map when absent, or with every value turned into its toString text.
 */
package com.jaldanex.faceanimator.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    String name;
    Map<String, Object> properties;

    public AnalyticsEvent(String eventName) {
        name = eventName;
    }

    public Map<String, Object> getProperties() {
        if (properties != null && !properties.isEmpty()) {
            return properties;
        } else {
            return new HashMap<>();
        }
    }

    public Map<String, String> getStringProperties() {
        if (properties != null && !properties.isEmpty()) {
            Map<String, String> ret = new HashMap<>();
            for (String k : properties.keySet()) {
                // A null value in the map throws NullPointerException here.
                ret.put(k, properties.get(k).toString());
            }
            return ret;
        } else {
            return null;
        }
    }
}
