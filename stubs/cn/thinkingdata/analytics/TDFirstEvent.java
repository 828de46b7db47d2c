/*
 * Stand-in for the ThinkingData analytics SDK (cn.thinkingdata.analytics), which is not served by
 * Maven Central. Written from the calls in this project only.
 */
package cn.thinkingdata.analytics;

import org.json.JSONObject;

/**
 * An event that counts only the first time it is tracked on a device (for example the device's
 * first launch). ThinkingAnalyticsSDK.track(TDFirstEvent) drops later ones of the same name.
 */
public class TDFirstEvent {
    private final String eventName;
    private final JSONObject properties;

    public TDFirstEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    String getEventName() {
        return eventName;
    }

    JSONObject getProperties() {
        return properties;
    }
}
