/*
 * Static, process-wide holder of identity values. The analytics ids move from save into memory,
 * from release into the preferences, and back from the preferences through initialize or lazily
 * through their getters. The fields are volatile, and every method that touches the analytics ids
 * is synchronized on the class, so load, save and release do not interleave. The remaining getters
 * forward to AppConfig, AppInfo and SdkVersion or return constants.
 */
package model;

import app.account.AppConfig;
import app.account.SdkManager;
import app.cps.AppInfo;
import app.cps.PrefsStore;
import app.util2.SdkVersion;

/**
 * Identity values shared by the SDK's requests and reports: the analytics device id and distinct
 * id (handed over by the analytics SDK through {@link #save}), the logged-in Bamboo user id and
 * open id (set after the login record), and the app and device facts sent with them.
 * <p>
 * The analytics ids (once {@link #release()} has stored them) and the user id are also kept in the
 * SDK preferences ("WelneVia"), so a later run knows them before the analytics SDK or the login
 * has run again. The SDK's own "did" is a different id, see app.util2.DeviceId.
 */
public final class DeviceIdProvider {

    /**
     * Preference keys for the analytics ids; release writes and load reads them, so both must keep
     * the same keys.
     */
    private static final String KEY_DEVICE_ID = "ta_device_id";
    private static final String KEY_DISTINCT_ID = "ta_distinct_id";
    /** Also read by WebViewLauncher when no user id is set in this run. */
    private static final String KEY_USER_ID = "BambooUserId";

    /** Null until loaded from the preferences or saved. */
    private static volatile String deviceId;
    private static volatile String distinctId;
    /**
     * Starts as "" and setOpenId maps null to "", so getOpenId never returns null.
     */
    private static volatile String openId = "";
    /**
     * Starts at 0 each run; setUserId writes the preference, but no method here reads it back.
     */
    private static volatile int userId;

    private DeviceIdProvider() {
    }

    /**
     * Loads the analytics ids kept from an earlier run. Called by SdkManager.init once the SDK
     * context is set; ids already set in this run are kept.
     */
    public static void initialize() {
        load();
    }

    /**
     * Writes the analytics ids held in memory to the preferences, so the next run has them from
     * {@link #initialize()}. Advert calls it (through SdkManager.release) right after {@link #save}.
     * Ids not known yet are not written.
     */
    public static synchronized void release() {
        // Checks for null, not empty: once save has run both ids are at least "", so a null passed
        // to save is stored as "" and replaces an earlier stored value.
        if (deviceId != null) {
            PrefsStore.putString2(KEY_DEVICE_ID, deviceId);
        }
        if (distinctId != null) {
            PrefsStore.putString2(KEY_DISTINCT_ID, distinctId);
        }
    }

    /** Sets the analytics SDK's device id and distinct id; {@link #release()} stores them. */
    public static synchronized void save(String deviceId, String distinctId) {
        // Mapping null to "" also marks the id as known, so a later load never replaces it with a
        // stored value.
        DeviceIdProvider.deviceId = deviceId == null ? "" : deviceId;
        DeviceIdProvider.distinctId = distinctId == null ? "" : distinctId;
    }

    /** Reads the stored ids into memory; does nothing until the SDK context is set. */
    private static synchronized void load() {
        // Without a context the preferences cannot be read; the ids stay null and each getter
        // tries again on its next call.
        if (SdkManager.getInstance().getContext() == null) {
            return;
        }
        if (deviceId == null) {
            deviceId = PrefsStore.getString2(KEY_DEVICE_ID, "");
        }
        if (distinctId == null) {
            distinctId = PrefsStore.getString2(KEY_DISTINCT_ID, "");
        }
    }

    /**
     * The analytics device id, or "" before the analytics SDK has handed one over (in this run or
     * an earlier one).
     */
    public static String getDeviceId() {
        // The volatile field is read once into a local so the check and the return see the same
        // value.
        String id = deviceId;
        if (id == null) {
            load();
            id = deviceId;
        }
        // Still null when load returned early for lack of a context, hence the "" fallback.
        return id == null ? "" : id;
    }

    /** The analytics distinct id, or "" before the analytics SDK has handed one over. */
    public static String getDistinctId() {
        String id = distinctId;
        if (id == null) {
            load();
            id = distinctId;
        }
        return id == null ? "" : id;
    }

    /** The Bamboo open id of the logged-in user, or "" before the login record. */
    public static String getOpenId() {
        return openId;
    }

    /** Null is kept as "". */
    public static void setOpenId(String openId) {
        DeviceIdProvider.openId = openId == null ? "" : openId;
    }

    /** The Bamboo user id of the logged-in user, or 0 before the login record in this run. */
    public static int getUserId() {
        return userId;
    }

    /** Same as {@link #getUserId()}. */
    public static int userId() {
        return userId;
    }

    /** Sets the user id and keeps it in the preferences under "BambooUserId". */
    public static void setUserId(int userId) {
        DeviceIdProvider.userId = userId;
        // Written on every call, 0 included, so a later run's preference holds the last id set.
        PrefsStore.putInt2(KEY_USER_ID, userId);
    }

    /** The client platform sent as "agent": "android". */
    public static String getAgent() {
        return "android";
    }

    /** The device type sent as "device_type": "android", as in the device launch report. */
    public static String getDeviceType() {
        return "android";
    }

    /** The host app's package name, or "" when it cannot be read. */
    public static String getPackageName() {
        return AppInfo.getPackageName();
    }

    /** The app id from AppConfig. */
    public static String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    /** The SDK channel from AppConfig, e.g. "renralix". */
    public static String getSdkChannel() {
        return AppConfig.getInstance().getSdkChannel();
    }

    /** The SDK version, from app.util2.SdkVersion. */
    public static String getVersion() {
        return SdkVersion.getVersion();
    }
}
