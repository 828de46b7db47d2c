/*
 * Sends advert-related HTTP requests: event reports, install attribution, order checks, device
 * launch reports, app config fetches and device activation. Each public method reads its values
 * from static providers such as AppConfig, DeviceIdProvider, DeviceId and DeviceInfo at call time,
 * then builds and executes one request. reportAdvertEvent, reportAttribution, checkOrder and
 * reportServerEvent prefix the static baseUrl, which init() fills, so init() must run before them.
 * The shared query string from buildQueryParams is reused by checkOrder, reportServerEvent and
 * reportDeviceLaunch. Results reach callers through ResponseCallback or Callback, or are only
 * logged.
 */
package app.advert;

import android.content.Context;
import android.text.TextUtils;

import app.advert2.OptionalAdvertLoader;
import app.account.AppConfig;
import app.cps.AppInfo;
import app.cps.ChannelInfo;
import app.cps.CpsInfoUtil;
import app.cps.DeviceInfo;
import app.cps.JsonHelper;
import app.cps.UrlEncoder;
import app.util2.DeviceId;
import app.util2.SdkVersion;
import log.Logger;
import model.DeviceIdProvider;
import http.HttpClient;
import http.HttpRequests;
import http.ResponseCallback;

import callback.Callback;

/**
 * Application Advertisement Network Connection Module
 * 
 * Responsible for communicating with the application server, including:
 * - 激活设备
 * - 上报广告事件
 * - 订单检查等
 */
public class AdvertApi {

    /**
     * reportPageCache and hostTag are only assigned in init(); no method here reads them. baseUrl
     * is the host of every advert endpoint.
     */
    private static String reportPageCache = "";
    private static String hostTag = "";
    private static String baseUrl = "";

    /**
     * Fire-and-forget report with no callback parameter. The outcome is only written to the debug
     * log under tag "AdvertNetwork" with the event name, so callers cannot learn whether the
     * server accepted it.
     */
    public static void reportAdvertEvent(final String eventName, int amount) {
        String url = baseUrl + "/analytics/event/report";
        newRequest(url)
          .addParam("app_id", AppConfig.getInstance().getAppId())
          .addParam("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
          .addParam("did", DeviceId.getDid())
          .addParam("device_type", DeviceIdProvider.getDeviceType())
          .addParam("event_name", eventName)
          .addParam("amount", amount)
          .setCallback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  Logger.debugWithTag("AdvertNetwork", "advert api " + eventName + " success");
              }
              @Override public void onFail(int statusCode, String body) {
                  Logger.debugWithTag("AdvertNetwork", "advert api " + eventName + " failed " + body);
              }
          })
          .execute();
    }

    /**
     * The endpoint is chosen from the CPS channel info read through the context. The callback
     * receives either the server response or a local failure when no endpoint matches.
     */
    public static void reportAttribution(String adPosition, Context context,
                                         ResponseCallback callback) {
        String appId = AppConfig.getInstance().getAppId();
        ChannelInfo cpsInfo = CpsInfoUtil.getCpsInfo(context);
        String channel = cpsInfo.getCpsGroup();
        String appChannel = cpsInfo.getCpsGroupSub();
        String channelId = cpsInfo.getCps();
        // The URL stays empty when no branch matches. This happens for a group such as "oppo", or
        // for group "tt" when neither the sub-group nor the cps id points to tt or xt. The check
        // below relies on that empty value.
        String url = "";
        if ("gdt".equals(channel)) {
            url = baseUrl + "/gdt/activate";
        } else if ("ks".equals(channel)) {
            url = baseUrl + "/ks/activate";
        } else if ("tt".equals(channel)) {
            // The sub-group is tested before the cps id prefix. For example, group "tt", sub-group
            // "other" and cps "xt_7" fail the first test because "xt_7" has no "tt_". The second
            // test matches on "xt_", so the call goes to /xingtu/activate.
            if ("tt".equals(appChannel) || channelId.contains("tt_")) {
                url = baseUrl + "/oceanengine/attribution";
            } else if ("xt".equals(appChannel) || channelId.contains("xt_")) {
                url = baseUrl + "/xingtu/activate";
            }
        }
        // Nothing is sent here, and the caller gets onFail with -1 instead of an HTTP status.
        // Callers must treat -1 as a configuration failure.
        if (url.isEmpty()) {
            Logger.error("AdvertNetwork", "API广告归因失败，未配置归因 URL");
            callback.onFail(-1, "API广告归因失败，未配置归因 URL");
            return;
        }
        HttpClient.RequestBuilder builder = newRequest(url)
          .post()
          .addParam("app_id", appId)
          .addOptionalParam("source_channel", AppConfig.getInstance().getSourceChannel())
          .addOptionalParam("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
          .addParam("device_id", DeviceIdProvider.getDeviceId())
          .addParam("device_type", DeviceIdProvider.getDeviceType())
          .addOptionalParam("device_model", DeviceInfo.getModel())
          .addOptionalParam("ua", System.getProperty("http.agent"))
          .addParam("oaid", "")
          .addParam("imei", "")
          .addOptionalParam("package_ad_position", adPosition)
          .addOptionalParam("package_name", DeviceIdProvider.getPackageName())
          .addParam("os", 0)
          .addParam("distinct_id", DeviceIdProvider.getDistinctId());
        // The channel test is repeated because only gdt and ks carry an extra id. Both tt
        // endpoints get just the common parameters.
        if ("gdt".equals(channel)) {
            builder.addOptionalParam("click_id", OptionalAdvertLoader.getGdtClickId(context));
        } else if ("ks".equals(channel)) {
            builder.addOptionalParam("ks_channel", CpsInfoUtil.getKsChannel(context));
        }
        builder.setCallback(callback).execute();
    }

    /**
     * newRequest uses the given URL as is. newSignedRequest hands a path and the current
     * buildQueryParams string to HttpRequests.forApi.
     */
    private static HttpClient.RequestBuilder newRequest(String url) {
        return HttpRequests.forUrl(url);
    }

    private static HttpClient.RequestBuilder newSignedRequest(String url) {
        return HttpRequests.forApi(url, buildQueryParams());
    }

    /**
     * The channel here comes from AppConfig.getAdvertChannel(), not from the CPS info that
     * reportAttribution uses. For example, "tt" selects /douyin/order/check and "gdt" selects
     * /gdt/order/check.
     */
    public static void checkOrder(String orderId, int money, final Callback<String> callback) {
        String url = "";
        if ("tt".equals(AppConfig.getInstance().getAdvertChannel())) {
            url = baseUrl + "/douyin/order/check";
        } else if ("gdt".equals(AppConfig.getInstance().getAdvertChannel())) {
            url = baseUrl + "/gdt/order/check";
        }
        if (url.isEmpty()) {
            Logger.error("AdvertNetwork", "\n\norder/check失败，未配置URL\n");
        }
        // The shared query string becomes the request body, and the order fields are added on top
        // as parameters.
        newRequest(url)
          .body(buildQueryParams())
          .addParam("order_id", orderId)
          .addOptionalParam("open_id", DeviceIdProvider.getOpenId())
          .addParam("user_id", DeviceIdProvider.getUserId())
          .addParam("money", money)
          .setCallback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  callback.onSuccess(body);
              }
              @Override public void onFail(int statusCode, String body) {
                  callback.onFail(statusCode, body);
              }
          })
          .execute();
    }

    /**
     * The device properties are packed into one JSON object with oaid left empty. They are sent as
     * a single string parameter "properties" next to the identity fields.
     */
    public static void reportDeviceLaunch(final ResponseCallback callback) {
        JsonHelper properties = new JsonHelper();
        properties.putString("oaid", "");
        properties.putString("cpu", DeviceInfo.getSocInfo());
        properties.putString("model", DeviceInfo.getModel());
        properties.putString("board", DeviceInfo.getBoard());

        // A relative path is used here. The host comes from HttpRequests.getBaseUrl(), and the
        // shared query from buildQueryParams().
        newSignedRequest("/ta/device/launch")
          .addParam("did", DeviceId.getDid())
          .addParam("device_type", "android")
          .addParam("app_id", AppConfig.getInstance().getAppId())
          .addParam("distinct_id", DeviceIdProvider.getDistinctId())
          .addOptionalParam("properties", properties.toString())
          .setCallback(callback)
          .execute();
    }

    /**
     * This builds the same fields as buildQueryParams, except that app_id comes from
     * AppConfig.getChannelAppId() instead of DeviceIdProvider.getAppId(). Because the string is
     * written inline, changes to buildQueryParams do not reach this request.
     */
    public static void fetchAppConfig(final ResponseCallback callback) {
        String url = "app_id=" + AppConfig.getInstance().getChannelAppId()
                   + "&sdk_channel=" + DeviceIdProvider.getSdkChannel()
                   + "&did=" + DeviceId.getDid()
                   + "&agent=" + DeviceIdProvider.getAgent()
                   + "&sdk_version=" + SdkVersion.getVersion()
                   + "&device_type=" + DeviceIdProvider.getDeviceType()
                   + "&source_channel=" + UrlEncoder.encode(AppConfig.getInstance().getSourceChannel())
                   + "&media_source=" + UrlEncoder.encode(AppConfig.getInstance().getResolvedChannel())
                   + "&ad_position=" + UrlEncoder.encode(AppConfig.getInstance().getAdPosition())
                   + "&channel=" + AppConfig.getInstance().getSdkChannel()
                   + "&plat=renralix";
        String pkg = AppInfo.getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
            url = url + "&package_name=" + UrlEncoder.encode(pkg);
        }
        if (!TextUtils.isEmpty(DeviceIdProvider.getOpenId()))
            url += "&open_id=" + UrlEncoder.encode(DeviceIdProvider.getOpenId());
        // A user id of 0 counts as absent, so no user_id key is added before login.
        if (DeviceIdProvider.getUserId() != 0) url += "&user_id=" + DeviceIdProvider.getUserId();
        HttpRequests.forApi("/appConfig/get", url)
          .addParam("version", AppInfo.getVersionCode())
          .setCallback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  callback.onSuccess(body);
              }
              @Override public void onFail(int statusCode, String body) {
                  callback.onFail(statusCode, body);
              }
          })
          .execute();
    }

    /**
     * Optional keys are appended only when set. For example, with an empty package name, an empty
     * open id and user id 0, the string ends at "&plat=renralix". With user id 42 it ends in
     * "&user_id=42". Free-text values go through UrlEncoder, while ids and fixed values are
     * appended raw.
     */
    public static String buildQueryParams() {
        // The string is rebuilt on every call, so each request sees the current ids, channels and
        // login state; nothing is cached.
        String url = "app_id=" + DeviceIdProvider.getAppId()
                   + "&sdk_channel=" + DeviceIdProvider.getSdkChannel()
                   + "&did=" + DeviceId.getDid()
                   + "&agent=" + DeviceIdProvider.getAgent()
                   + "&sdk_version=" + SdkVersion.getVersion()
                   + "&device_type=" + DeviceIdProvider.getDeviceType()
                   + "&source_channel=" + UrlEncoder.encode(AppConfig.getInstance().getSourceChannel())
                   + "&media_source=" + UrlEncoder.encode(AppConfig.getInstance().getResolvedChannel())
                   + "&ad_position=" + UrlEncoder.encode(AppConfig.getInstance().getAdPosition())
                   + "&channel=" + AppConfig.getInstance().getSdkChannel()
                   + "&plat=renralix";
        String pkg = AppInfo.getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
            url = url + "&package_name=" + UrlEncoder.encode(pkg);
        }
        if (!TextUtils.isEmpty(DeviceIdProvider.getOpenId()))
            url += "&open_id=" + UrlEncoder.encode(DeviceIdProvider.getOpenId());
        if (DeviceIdProvider.getUserId() != 0) url += "&user_id=" + DeviceIdProvider.getUserId();
        return url;
    }

    /**
     * Must run before the other calls, which all build their URLs on baseUrl: the SDK's API base
     * URL (HttpRequests.getBaseUrl, the dev host in dev builds).
     */
    public static void init() {
        // init also clears reportPageCache. Calling it again re-reads the host tag and base URL,
        // so later requests follow the new host.
        reportPageCache = "";
        hostTag = HttpRequests.getHostTag();
        baseUrl = HttpRequests.getBaseUrl();
    }

    /**
     * Always targets baseUrl + "/ks/event", whatever the configured channel. The shared query
     * string is sent as the body.
     */
    public static void reportServerEvent(final String eventType, String orderId, String money) {
        HttpClient.RequestBuilder builder = newRequest(baseUrl + "/ks/event");
        builder.body(buildQueryParams());
        builder
          .addParam("app_id", AppConfig.getInstance().getAppId())
          .addParam("server_id", DeviceIdProvider.getDeviceId())
          .addParam("event_type", eventType);
        // An empty string means the field is left out. For example, reportServerEvent("pay", "",
        // "6") sends money=6 but no order_id.
        if (!orderId.isEmpty()) builder.addParam("order_id", orderId);
        if (!money.isEmpty()) builder.addParam("money", money);
        // The result is only logged at info level with the event type; callers get no
        // notification.
        builder.setCallback(new ResponseCallback() {
            @Override public void onSuccess(String body) {
                Logger.info("AdvertNetwork", "API事件上报成功：" + eventType);
            }
            @Override public void onFail(int statusCode, String body) {
                Logger.info("AdvertNetwork", "API事件上报失败：" + eventType);
            }
        }).execute();
    }

    /**
     * The host comes from the caller, not from baseUrl, and "/device/active" is appended directly,
     * so host "h" yields "h/device/active". The body carries only device_id, without any of the
     * shared query fields.
     */
    public static void activateDevice(String url, String deviceId, final ResponseCallback callback) {
        String params = "device_id=" + deviceId;
        newRequest(url + "/device/active")
          .body(params)
          .setCallback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  callback.onSuccess(body);
              }
              @Override public void onFail(int statusCode, String body) {
                  callback.onFail(statusCode, body);
              }
          })
          .execute();
    }
}
