/*
 * Flattens the element name, the module and any extra properties into one JsonHelper, then passes
 * it to trackEvent with the kind as the event name.
 */
package com.base.socializelib.data;

import com.renralix.gamesdk.GameSDKImpl;

import java.util.Map;

import app.cps.JsonHelper;

/**
 * Analytics of the social (share / login) pages. Events go to the SDK's event sink
 * ({@link GameSDKImpl#trackEvent}), named by their kind ("click", "pageView").
 */
public class SocializeData {

    /**
     * Tracks one event: kind as the event name, with the element name, the module and the extra
     * properties (may be null).
     */
    public static void trackData(String eventType, String name, String module, Map<?, ?> properties) {
        JsonHelper params = new JsonHelper();
        params.putString("name", name);
        params.putString("module", module);
        // Each key and value goes through String.valueOf, so a null becomes "null" and the number
        // 3 becomes "3". An extra named "name" or "module" is put after the fixed entries.
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                params.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        GameSDKImpl.trackEvent(eventType, params);
    }
}
