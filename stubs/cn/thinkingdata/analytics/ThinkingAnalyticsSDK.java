/*
 * Stand-in for the ThinkingData analytics SDK (cn.thinkingdata.analytics), which is not served by
 * Maven Central. Written from the calls in this project only. Nothing is uploaded: every event and
 * user operation is recorded in memory per instance, so tests can read it with getRecords().
 */
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One analytics instance per app id: super properties, the distinct id (persisted), the logged-in
 * account id, timed events, and the record of what was tracked.
 */
public class ThinkingAnalyticsSDK {

    /** Events the SDK can track by itself. */
    public enum AutoTrackEventType {
        APP_INSTALL,
        APP_START,
        APP_END
    }

    /**
     * One tracked event or user operation. type is "track", "track_first", "user_set",
     * "user_unset", "user_setOnce", "user_append", "user_uniqAppend", "user_add" or "user_delete";
     * eventName is set for the two track types only. time is in epoch milliseconds, calibrated.
     */
    public static final class Record {
        public final String type;
        public final String eventName;
        public final JSONObject properties;
        public final long time;

        Record(String type, String eventName, JSONObject properties, long time) {
            this.type = type;
            this.eventName = eventName;
            this.properties = properties;
            this.time = time;
        }
    }

    private static final String PREFS_NAME = "thinkingdata_stand_in";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DISTINCT_ID_PREFIX = "distinct_id_";
    private static final String KEY_FIRST_EVENT_PREFIX = "first_event_";

    private static final Map<String, ThinkingAnalyticsSDK> INSTANCES = new HashMap<>();
    /** Server time minus device time, set by calibrateTime. */
    private static volatile long timeOffsetMs;

    private final TDConfig config;
    private final SharedPreferences prefs;
    private final String deviceId;
    private final String distinctId;
    private final JSONObject superProperties = new JSONObject();
    private final Set<AutoTrackEventType> autoTrackTypes = EnumSet.noneOf(AutoTrackEventType.class);
    /** Start of each timed event, in elapsedRealtime milliseconds. */
    private final Map<String, Long> timedEvents = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private String accountId;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        this.prefs = config.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.deviceId = storedId(KEY_DEVICE_ID);
        this.distinctId = storedId(KEY_DISTINCT_ID_PREFIX + config.getAppId());
    }

    /**
     * The instance of config's app id, created on first use; later calls return the same one.
     */
    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        synchronized (INSTANCES) {
            ThinkingAnalyticsSDK instance = INSTANCES.get(config.getAppId());
            if (instance == null) {
                instance = new ThinkingAnalyticsSDK(config);
                INSTANCES.put(config.getAppId(), instance);
            }
            return instance;
        }
    }

    /**
     * Sets the server time (epoch milliseconds); event times are shifted by its difference to
     * the device clock from then on.
     */
    public static void calibrateTime(long timestamp) {
        timeOffsetMs = timestamp - System.currentTimeMillis();
    }

    /** For tests: forgets every instance and the time calibration. */
    public static void reset() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
        timeOffsetMs = 0;
    }

    /**
     * Turns the given automatic events on. The stand-in notes them (see isAutoTrackEnabled) but
     * has no lifecycle hooks to fire them.
     */
    public synchronized void enableAutoTrack(List<AutoTrackEventType> types) {
        autoTrackTypes.addAll(types);
    }

    public synchronized boolean isAutoTrackEnabled(AutoTrackEventType type) {
        return autoTrackTypes.contains(type);
    }

    /** Adds (or replaces) properties sent with every later event. null does nothing. */
    public synchronized void setSuperProperties(JSONObject properties) {
        if (properties == null) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                superProperties.put(key, properties.opt(key));
            } catch (JSONException ignored) {
                // keys of a JSONObject are never null
            }
        }
    }

    /** A copy of the current super properties. */
    public synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    public synchronized void clearSuperProperties() {
        Iterator<String> keys = getSuperProperties().keys();
        while (keys.hasNext()) {
            superProperties.remove(keys.next());
        }
    }

    /** Reads the device and app facts now. */
    public TDPresetProperties getPresetProperties() {
        Context context = config.getContext();
        TDPresetProperties preset = new TDPresetProperties();
        preset.osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        preset.deviceId = deviceId;
        preset.carrier = readCarrier(context);
        preset.networkType = readNetworkType(context);
        preset.zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        preset.bundleId = context.getPackageName();
        preset.appVersion = readAppVersion(context);
        preset.systemLanguage = Locale.getDefault().getLanguage();
        preset.manufacture = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        preset.deviceModel = Build.MODEL == null ? "" : Build.MODEL;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        preset.screenWidth = metrics.widthPixels;
        preset.screenHeight = metrics.heightPixels;
        Configuration configuration = context.getResources().getConfiguration();
        preset.deviceType = configuration.smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
        return preset;
    }

    /** The id of this user before login, kept across restarts. */
    public String getDistinctId() {
        return distinctId;
    }

    /** The id of this device, kept across restarts. */
    public String getDeviceId() {
        return deviceId;
    }

    /** The account id given to login, or null after logout or before any login. */
    public synchronized String getStatusAccountId() {
        return accountId;
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    public synchronized void logout() {
        accountId = null;
    }

    /**
     * Starts timing eventName; the next track of that name gets "#duration" (seconds).
     */
    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
    }

    /** Records the event with a copy of its properties (null counts as empty). */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject recorded = copy(properties);
        Long start = timedEvents.remove(eventName);
        if (start != null) {
            try {
                recorded.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            } catch (JSONException ignored) {
                // a finite duration under a fixed key cannot fail
            }
        }
        // The record holds only the given properties plus any #duration. Unlike the real SDK,
        // which adds super properties, preset properties and the distinct and account ids to each
        // event it sends.
        records.add(new Record("track", eventName, recorded, now()));
    }

    /**
     * Records a first event, once per device and event name: later ones are dropped.
     */
    public synchronized void track(TDFirstEvent event) {
        String key = KEY_FIRST_EVENT_PREFIX + event.getEventName();
        if (prefs.getBoolean(key, false)) {
            return;
        }
        prefs.edit().putBoolean(key, true).apply();
        records.add(new Record("track_first", event.getEventName(), copy(event.getProperties()), now()));
    }

    public synchronized void user_set(JSONObject properties) {
        recordUser("user_set", properties);
    }

    /** Recorded as {name: 0} for each name, the form of an unset operation. */
    public synchronized void user_unset(String... names) {
        JSONObject properties = new JSONObject();
        for (String name : names) {
            try {
                properties.put(name, 0);
            } catch (JSONException ignored) {
                // a null name is skipped
            }
        }
        recordUser("user_unset", properties);
    }

    public synchronized void user_setOnce(JSONObject properties) {
        recordUser("user_setOnce", properties);
    }

    public synchronized void user_append(JSONObject properties) {
        recordUser("user_append", properties);
    }

    public synchronized void user_uniqAppend(JSONObject properties) {
        recordUser("user_uniqAppend", properties);
    }

    public synchronized void user_add(JSONObject properties) {
        recordUser("user_add", properties);
    }

    public synchronized void user_delete() {
        recordUser("user_delete", null);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss.SSS" in the device's time zone. */
    public String getTimeString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /** For tests: everything tracked so far, oldest first. */
    public synchronized List<Record> getRecords() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    private void recordUser(String type, JSONObject properties) {
        records.add(new Record(type, null, copy(properties), now()));
    }

    private static long now() {
        return System.currentTimeMillis() + timeOffsetMs;
    }

    private static JSONObject copy(JSONObject source) {
        if (source == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private String storedId(String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    private static String readCarrier(Context context) {
        try {
            TelephonyManager telephony =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = telephony == null ? null : telephony.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String readNetworkType(Context context) {
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities =
                    network == null ? null : connectivity.getNetworkCapabilities(network);
            if (capabilities == null) {
                return "NULL";
            }
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WIFI" : "MOBILE";
        } catch (RuntimeException e) {
            // no ACCESS_NETWORK_STATE permission
            return "NULL";
        }
    }

    private static String readAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
