package app.util2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.account.SdkManager;
import app.cps.PrefsStore;

import log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own device id ("did" in server requests): a random UUID created on the first run and
 * kept under "uuid" in the SDK preferences, so it stays the same until the app data is cleared.
 * It is not the analytics device id of model.DeviceIdProvider. Also holds the game server URL that
 * the game reports, sent with payment requests as game info.
 */
public final class DeviceId {

    private static final String TAG = "DeviceId";

    private static volatile String deviceId;
    private static volatile String serverUrl = "";

    private DeviceId() {}

    /**
     * Loads the stored id, or creates and stores one. Later calls keep the loaded id.
     */
    public static synchronized void init(Context context) {
        if (!TextUtils.isEmpty(deviceId) || context == null) {
            return;
        }
        String stored = PrefsStore.getStringFrom(context, "uuid", "");
        if (TextUtils.isEmpty(stored)) {
            stored = UUID.randomUUID().toString();
            PrefsStore.putStringFrom(context, "uuid", stored);
            Logger.info(TAG, "new device id created");
        }
        deviceId = stored;
    }

    /**
     * The device id. Before init it is loaded through SdkManager's context; with no context yet it
     * is "".
     */
    public static String get() {
        String id = deviceId;
        if (TextUtils.isEmpty(id)) {
            init(SdkManager.getInstance().getContext());
            id = deviceId;
        }
        return id == null ? "" : id;
    }

    /** Same as {@link #get()}. */
    public static String getDeviceId() {
        return get();
    }

    /** Same as {@link #get()}. */
    public static String getDid() {
        return get();
    }

    /** Stores the game server URL reported by the game; null is stored as "". */
    public static void setServerUrl(String url) {
        serverUrl = url == null ? "" : url;
    }

    /**
     * Game info for payment requests: app_id, channel and, when the game reported one, its server
     * URL.
     */
    public static JSONObject getGameInfo(String appId, String channel) {
        JSONObject info = new JSONObject();
        try {
            info.put("app_id", appId);
            info.put("channel", channel);
            if (!TextUtils.isEmpty(serverUrl)) {
                info.put("game_server_url", serverUrl);
            }
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return info;
    }

    /** The game server URL set by {@link #setServerUrl}, or "" when none was set. */
    public static String getGameInfoString() {
        return serverUrl;
    }

    /**
     * Base64 (no line breaks) of the UTF-8 text, for passing a value such as "token=abc&aid=42" as
     * one URL parameter. Null gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
