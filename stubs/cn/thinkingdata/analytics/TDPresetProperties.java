/*
 * Stand-in for the ThinkingData analytics SDK (cn.thinkingdata.analytics), which is not served by
 * Maven Central. Written from the calls in this project only.
 */
package cn.thinkingdata.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app facts that go with every event, read once from the device by
 * ThinkingAnalyticsSDK.getPresetProperties().
 */
public class TDPresetProperties {
    public String os = "Android";
    public String osVersion = "";
    public String deviceId = "";
    public String carrier = "";
    /** "WIFI", "MOBILE" or "NULL" (no network or unknown). */
    public String networkType = "NULL";
    /** Offset of the device's time zone from UTC, in hours. */
    public double zoneOffset;
    public String bundleId = "";
    public String appVersion = "";
    public String systemLanguage = "";
    public String manufacture = "";
    public String deviceModel = "";
    public int screenWidth;
    public int screenHeight;
    /** "Phone" or "Tablet". */
    public String deviceType = "Phone";

    /**
     * The same facts as event properties, under their "#" names (e.g. "#os", "#device_id").
     */
    public JSONObject toEventPresetProperties() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("#os", os);
            properties.put("#os_version", osVersion);
            properties.put("#device_id", deviceId);
            properties.put("#carrier", carrier);
            properties.put("#network_type", networkType);
            properties.put("#zone_offset", zoneOffset);
            properties.put("#bundle_id", bundleId);
            properties.put("#app_version", appVersion);
            properties.put("#system_language", systemLanguage);
            properties.put("#manufacturer", manufacture);
            properties.put("#device_model", deviceModel);
            properties.put("#screen_width", screenWidth);
            properties.put("#screen_height", screenHeight);
            properties.put("#device_type", deviceType);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number; zoneOffset is finite.
        }
        return properties;
    }
}
