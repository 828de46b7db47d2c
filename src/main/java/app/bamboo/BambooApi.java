/*
 * Sends the app's requests to its backend. Most public methods start from newRequest, which
 * attaches the shared device and app fields built by buildCommonParams, then add endpoint-specific
 * params and hand the caller's ResponseCallback to execute(). Many of those callbacks are wrapped
 * in HttpClient.JsonCallback. getPlayLog, uploadLogs and reportDeepLink instead build their URL
 * through HttpRequests.forUrl and choose their own params. Identity values are read fresh on each
 * call from DeviceIdProvider, AppConfig, AppInfo and PrefsStore, so whatever is set there before a
 * call is what gets sent.
 */
package app.bamboo;

import android.text.TextUtils;

import app.account.AppConfig;
import app.cps.AppInfo;
import app.cps.PrefsStore;
import app.cps.UrlEncoder;
import app.util2.DeviceId;
import app.util2.SdkVersion;

import com.welnevia.BambooCore;
import com.welnevia.model.BambooUserInfo;

import http.HttpRequests;
import http.HttpClient;
import http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import log.Logger;

import model.DeviceIdProvider;
import model.OrderInfo;
import model.RoleInfo;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BambooApi {
    public static void submitComplaint(String token, ResponseCallback callback) {
        newRequest("/customer/complaint/home").addParam("token", token).setCallback(new HttpClient.JsonCallback(callback)).execute();
    }

    /**
     * Skips buildCommonParams and sends a smaller fixed set of fields: literal sdk_channel and
     * channel values, plus the app id, device id and device type.
     */
    public static void getPlayLog(ResponseCallback callback) {
        HttpRequests.forUrl(HttpRequests.getBaseUrl() + "/user/playLog/get").addParam("sdk_channel", "huawei").addParam("app_id", AppConfig.getInstance().getAppId()).addParam("did", DeviceId.getDeviceId()).addParam("device_type", DeviceIdProvider.getDeviceType()).addParam("channel", "renralix").setCallback(new HttpClient.JsonCallback(callback)).execute();
    }

    /**
     * Identifies the install by package name and version code. The callback is passed unwrapped
     * here, unlike the HttpClient.JsonCallback used by most other calls.
     */
    public static void checkUpgrade(ResponseCallback callback) {
        newRequest("/app/upgrade/do").addParam("bundle_id", AppInfo.getPackageName()).addParam("version_id", AppInfo.getVersionCode()).setCallback(callback).execute();
    }

    /**
     * Rebuilds the common query string on every call, so each request carries the identity values
     * current at that moment.
     */
    private static HttpClient.RequestBuilder newRequest(String path) {
        return HttpRequests.forApi(path, buildCommonParams());
    }

    /**
     * Builds a URL query string of the identifying fields shared by requests. The fixed fields
     * always come in the same order, and the optional ones are appended at the end.
     */
    public static String buildCommonParams() {
        String sdkChannel = DeviceIdProvider.getSdkChannel();
        // The channel value m4399 is sent as 4399, and eraseAccount applies the same mapping.
        // Example: sdk channel m4399 and app id 7 give a string starting
        // app_id=7&sdk_channel=4399.
        if ("m4399".equals(sdkChannel)) {
            sdkChannel = "4399";
        }
        String params = ("app_id=" + DeviceIdProvider.getAppId()) + "&sdk_channel=" + sdkChannel;
        // Only source_channel, media_source and ad_position pass through UrlEncoder.encode here;
        // the other values are joined as they are.
        String string = (((((((params + "&did=" + DeviceId.getDeviceId()) + "&agent=" + DeviceIdProvider.getAgent()) + "&sdk_version=" + SdkVersion.getVersion()) + "&app_version=" + AppInfo.getVersionName()) + "&device_type=" + DeviceIdProvider.getDeviceType()) + "&source_channel=" + UrlEncoder.encode(AppConfig.getInstance().getSourceChannel())) + "&media_source=" + UrlEncoder.encode(AppConfig.getInstance().getResolvedChannel())) + "&ad_position=" + UrlEncoder.encode(AppConfig.getInstance().getAdPosition());
        String packageName = AppInfo.getPackageName();
        // package_name is appended only when non-empty, so an empty package name leaves the key
        // out rather than sending package_name=.
        if (!TextUtils.isEmpty(packageName)) {
            string = string + "&package_name=" + UrlEncoder.encode(packageName);
        }
        // open_id follows the same rule and is absent when getOpenId returns null or an empty
        // string.
        if (!TextUtils.isEmpty(DeviceIdProvider.getOpenId())) {
            string = string + "&open_id=" + UrlEncoder.encode(DeviceIdProvider.getOpenId());
        }
        // A user id of 0 omits the field; any other id is appended unencoded.
        if (DeviceIdProvider.getUserId() != 0) {
            return string + "&user_id=" + DeviceIdProvider.getUserId();
        }
        return string;
    }

    public static void getQrCode(String key, ResponseCallback callback) {
        newRequest("/qrcode/get").addOptionalParam("key", key).setCallback(new HttpClient.JsonCallback(callback)).execute();
    }

    /**
     * Loads the value the server keeps for the key (url) from /storage/get; the callback gets the
     * value itself, or the server's refusal when none is stored.
     */
    public static void ignoredRequest(String url, ResponseCallback response) {
        newRequest("/storage/get").addParam("key", url).setCallback(new HttpClient.JsonCallback(new ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    // Reads data.value from the body. A non-JSON body, or a missing data or value
                    // key, throws JSONException, which is reported as HttpClient.ERROR_PARSE with
                    // the exception message.
                    response.onSuccess(new JSONObject(body).getJSONObject("data").getString("value"));
                } catch (JSONException e) {
                    response.onFail(HttpClient.ERROR_PARSE, e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String message) {
                // Server and transport failures reach the caller with their code and message
                // unchanged.
                response.onFail(code, message);
            }
        })).execute();
    }

    public static void noOp() {
    }

    /**
     * Posts a batch of log lines to the given url. logs must be a JSON array string whose objects
     * each hold log_level and log_message, and params is a template merged into every entry. A
     * malformed array, or an entry lacking either key, throws JSONException before anything is
     * sent; a null params throws NullPointerException once there is at least one entry. Example:
     * params {"app":"a"} and logs [{"log_level":"e","log_message":"m"}] post log_write_data
     * [{"app":"a","log_level":"e","log_message":"m"}], and an empty logs array posts an empty
     * array.
     */
    public static void uploadLogs(String url, String logs, JSONObject params) throws JSONException {
        JSONArray array = new JSONArray();
        JSONArray jsonArray = new JSONArray(logs);
        JSONObject obj2 = params;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject logObj = jsonArray.getJSONObject(i);
            String level = logObj.getString("log_level");
            String message = logObj.getString("log_message");
            // each entry gets its own copy so later logs do not overwrite earlier ones
            JSONObject entry = new JSONObject(obj2.toString());
            entry.put("log_level", level);
            entry.put("log_message", message);
            array.put(i, entry);
        }
        // A null callback is passed, so this method gives the caller no result.
        HttpRequests.forUrl(url).post().addOptionalParam("log_write_data", array).setCallback(null).execute();
    }

    public static void inheritUser(String inheritId, ResponseCallback callback) {
        newRequest("/user/inherit").addParam("inherit_id", inheritId).setCallback(new HttpClient.JsonCallback(callback)).execute();
    }

    /**
     * The token goes out under the gaid key, and tokenType goes under data, the latter only
     * through addOptionalParam.
     */
    public static void login(String token, String tokenType, ResponseCallback callback) {
        newRequest("/login").addParam("gaid", token).addOptionalParam("data", tokenType).setCallback(new HttpClient.JsonCallback(callback)).execute();
    }

    public static void createOrder(OrderInfo orderInfo, RoleInfo roleInfo, HashMap<String, String> params, ResponseCallback callback) {
        // A null extra is replaced with an empty string on the caller's OrderInfo itself, so that
        // object stays changed after the call.
        if (orderInfo.getExtra() == null) {
            orderInfo.setExtra("");
        }
        HttpClient.RequestBuilder builder = newRequest("/order/create");
        (builder.addParam("cp_order_id", orderInfo.getCpOrderId()).addParam("item_id", orderInfo.getItemId()).addOptionalParam("item_name", orderInfo.getItemName()).addOptionalParam("item_desc", orderInfo.getItemDesc()).addParam("money", orderInfo.getMoney()).addParam("coin", orderInfo.getCoin()).addParam("currency", orderInfo.getCurrency()).addParam("server_id", roleInfo.getServerId()).addOptionalParam("server_name", roleInfo.getServerName()).addOptionalParam("server_group", roleInfo.getServerGroup()).addOptionalParam("server_area", roleInfo.getServerArea()).addParam("role_id", roleInfo.getRoleId()).addOptionalParam("role_name", roleInfo.getRoleName()).addParam("role_level", roleInfo.getRoleLevel()).addParam("role_power", roleInfo.getRolePower()).addParam("vip_level", roleInfo.getVipLevel()).addOptionalParam("extra", orderInfo.getExtra()).addParam("sign", orderInfo.getSign()).addParam("sub_channel", AppConfig.getInstance().getChannel())).addParam("ts", orderInfo.getTs());
        // Caller-supplied params are added after all fixed fields; a null or empty map adds
        // nothing.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addOptionalParam(entry.getKey(), entry.getValue());
            }
        }
        // notify_url is always present: a non-empty value goes through addOptionalParam, while
        // null or empty is sent as an empty string through addParam.
        if (orderInfo.getNotifyUrl() != null && orderInfo.getNotifyUrl().length() > 0) {
            builder.addOptionalParam("notify_url", orderInfo.getNotifyUrl());
        } else {
            builder.addParam("notify_url", "");
        }
        builder.setCallback(callback).execute();
    }

    /**
     * queryString is appended without encoding after the common params and an &, so it is sent
     * exactly as the caller formed it, e.g. a=1&b=2.
     */
    public static void reportDeepLink(String queryString) {
        // Success is ignored, and a failure is only logged with its code and message, never passed
        // back.
        HttpRequests.forUrl(HttpRequests.getBaseUrl() + "/tg/save?" + buildCommonParams() + "&" + queryString).post().setCallback(new ResponseCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onFail(int code, String message) {
                Logger.error("WelneVia HttpClient", "reportDeepLink error " + code + " " + message);
            }
        }).execute();
    }

    public static void saveQrCode(String deviceId, String deviceMode, String ts, String nonce, ResponseCallback callback) {
        newRequest("/qrcode/save").addParam("device_id", deviceId).addOptionalParam("device_mode", deviceMode).addParam("ts", ts).addParam("nonce", nonce).setCallback(callback).execute();
    }

    public static void saveQrCodeWithToken(String deviceId, String deviceMode, String ts, String nonce, ResponseCallback callback) {
        // Sends the same request as saveQrCode plus a token read from PrefsStore under
        // BambooToken, with "" as the default passed to getString2.
        newRequest("/qrcode/save").addParam("device_id", deviceId).addOptionalParam("device_mode", deviceMode).addParam("ts", ts).addParam("token", PrefsStore.getString2("BambooToken", "")).addParam("nonce", nonce).setCallback(callback).execute();
    }

    public static void noOpRole(RoleInfo roleInfo, int i) {
    }

    /** Saves the value (bundleId) under the key (packageName) on the server, through /storage/set. */
    public static void noOpLogin(String packageName, String bundleId, ResponseCallback callback) {
        newRequest("/storage/set").addParam("key", packageName).addParam("value", bundleId).setCallback(new HttpClient.JsonCallback(callback)).execute();
    }

    public static void eraseAccount(ResponseCallback callback) {
        BambooUserInfo userInfo = BambooCore.getInstance().getUserInfo();
        // Without the core's user info no request is made, and the callback fails at once with
        // code -1 and a message asking the user to exit and retry.
        if (userInfo == null) {
            callback.onFail(-1, "获取用户信息失败，请退出重试");
            return;
        }
        String sdkChannel = DeviceIdProvider.getSdkChannel();
        // The channel starts from the same m4399 to 4399 mapping as buildCommonParams. It is then
        // replaced by the bridge user's own channel when that channel contains either of the two
        // checked substrings; for example, a user channel containing qq is sent as is.
        String chan = "m4399".equals(sdkChannel) ? "4399" : sdkChannel;
        UserInfo userInfo2 = BambooCore.getInstance().bridge.mUserInfo;
        if (userInfo2 != null && userInfo2.getSdkChannel() != null && (userInfo2.getSdkChannel().contains("qq") || userInfo2.getSdkChannel().contains("wechat"))) {
            chan = userInfo2.getSdkChannel();
        }
        // Besides the common params from newRequest, the identity fields are sent again as
        // explicit params. These carry the chosen channel, a literal sdk_version, and the user,
        // channel-user and open ids from the core's user info.
        newRequest("/user/erase").addParam("app_id", DeviceIdProvider.getAppId()).addParam("sdk_channel", chan).addParam("did", DeviceId.getDeviceId()).addParam("agent", DeviceIdProvider.getAgent()).addParam("sdk_version", "1.0.151").addParam("device_type", DeviceIdProvider.getDeviceType()).addOptionalParam("source_channel", AppConfig.getInstance().getSourceChannel()).addOptionalParam("media_source", AppConfig.getInstance().getResolvedChannel()).addOptionalParam("ad_position", AppConfig.getInstance().getAdPosition()).addParam("channel_user_id", userInfo.getChannelUserId()).addParam("user_id", userInfo.getUserId()).addOptionalParam("open_id", userInfo.getOpenId()).setCallback(new HttpClient.JsonCallback(callback)).execute();
    }
}
