package app.advert;

import android.content.Context;
import android.text.TextUtils;

import app.advert2.OptionalAdvertLoader;
import app.account.AppConfig;
import app.common.Callback;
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
import net.HttpBuilder;
import net.HttpClient;
import net.HttpRequests;
import net.ResponseCallback;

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
     * Both are only assigned in init(); no method here reads them.
     */
    private static String reportPageCache = "";
    private static String hostTag = "";
    private static String baseUrl = "";

    /**
     * Fire-and-forget: the outcome is only logged, and the caller gets no result. Call init()
     * first, or baseUrl is still "" and the request goes to the bare path
     * "/analytics/event/report".
     */
    public static void reportAdvertEvent(final String eventName, int amount) {
        String url = baseUrl + "/analytics/event/report";
        newRequest(url)
          .param("app_id", AppConfig.getInstance().getAppId())
          .param("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
          .param("did", DeviceId.getDid())
          .param("device_type", DeviceIdProvider.getDeviceType())
          .param("event_name", eventName)
          .param("amount", amount)
          .callback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  Logger.debugWithTag("AdvertNetwork", "advert api " + eventName + " success");
              }
              @Override public void onFail(int statusCode, String body) {
                  Logger.debugWithTag("AdvertNetwork", "advert api " + eventName + " failed " + body);
              }
          })
          .send();
    }

    /**
     * The attribution endpoint depends on the channel from CpsInfoUtil. Any channel other than
     * gdt, ks or tt ends in onFail(-1, ...) without a network call.
     */
    public static void reportAttribution(String adPosition, Context context,
                                         ResponseCallback callback) {
        String appId = AppConfig.getInstance().getAppId();
        ChannelInfo cpsInfo = CpsInfoUtil.getCpsInfo(context);
        String channel = cpsInfo.getChannel();
        String appChannel = cpsInfo.getAppChannel();
        String channelId = cpsInfo.getChannelId();
        String url = "";
        // Channel names are compared with equals on the literal, so a null channel falls through
        // to the no-URL failure instead of throwing.
        if ("gdt".equals(channel)) {
            url = "https://accredit.gamestudio.example/gdt/activate";
        } else if ("ks".equals(channel)) {
            url = "https://accredit.gamestudio.example/ks/activate";
        } else if ("tt".equals(channel)) {
            // When the channel is "tt", channelId must be non-null. The "tt" test comes first, so
            // an id with both "tt_" and "xt_" goes to the oceanengine endpoint.
            if ("tt".equals(appChannel) || channelId.contains("tt_")) {
                url = "https://accredit.gamestudio.example/oceanengine/attribution";
            } else if ("xt".equals(appChannel) || channelId.contains("xt_")) {
                url = "https://accredit.gamestudio.example/xingtu/activate";
            }
        }
        // The failure is reported to the callback synchronously, before any request is built.
        if (url.isEmpty()) {
            Logger.error("AdvertNetwork", "API广告归因失败，未配置归因 URL");
            callback.onFail(-1, "API广告归因失败，未配置归因 URL");
            return;
        }
        HttpClient.RequestBuilder builder = newRequest(url)
          .post()
          .param("app_id", appId)
          .optParam("source_channel", AppConfig.getInstance().getSourceChannel())
          .optParam("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
          .param("device_id", DeviceIdProvider.getDeviceId())
          .param("device_type", DeviceIdProvider.getDeviceType())
          .optParam("device_model", DeviceInfo.getModel())
          .optParam("ua", System.getProperty("http.agent"))
          .param("oaid", "")
          .param("imei", "")
          .optParam("package_ad_position", adPosition)
          .optParam("package_name", DeviceIdProvider.getPackageName())
          .param("os", 0)
          .param("distinct_id", DeviceIdProvider.getDistinctId());
        // Extra fields for a channel are added after the shared ones, so they ride on the same
        // POST. tt adds nothing extra.
        if ("gdt".equals(channel)) {
            builder.optParam("click_id", OptionalAdvertLoader.getGdtClickId(context));
        } else if ("ks".equals(channel)) {
            builder.optParam("ks_channel", cpsInfo.getKsChannel());
        }
        builder.callback(callback).send();
    }

    private static HttpClient.RequestBuilder newRequest(String url) {
        return HttpRequests.create(url);
    }

    /**
     * Same as newRequest, except the query string from buildQueryParams() is attached to the URL.
     */
    private static HttpClient.RequestBuilder newSignedRequest(String url) {
        return HttpBuilder.createWithQuery(url, buildQueryParams());
    }

    /**
     * Only the "tt" and "gdt" advert channels have an order-check endpoint. The body carries
     * buildQueryParams() and the order fields are added as params. Both outcomes go to the
     * caller's callback unchanged.
     */
    public static void checkOrder(String orderId, int money, final Callback<String> callback) {
        String url = "";
        if ("tt".equals(AppConfig.getInstance().getAdvertChannel())) {
            url = "https://accredit.gamestudio.example/douyin/order/check";
        } else if ("gdt".equals(AppConfig.getInstance().getAdvertChannel())) {
            url = "https://accredit.gamestudio.example/gdt/order/check";
        }
        if (url.isEmpty()) {
            Logger.error("AdvertNetwork", "\n\norder/check失败，未配置URL\n");
        }
        newRequest(url)
          .body(buildQueryParams())
          .param("order_id", orderId)
          .optParam("open_id", DeviceIdProvider.getOpenId())
          .param("user_id", DeviceIdProvider.getUserId())
          .param("money", money)
          .callback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  callback.onSuccess(body);
              }
              @Override public void onFail(int statusCode, String body) {
                  callback.onFail(statusCode, body);
              }
          })
          .send();
    }

    public static void reportDeviceLaunch(final ResponseCallback callback) {
        JsonHelper properties = new JsonHelper();
        properties.putString("oaid", "");
        properties.putString("cpu", DeviceInfo.getSocInfo());
        properties.putString("model", DeviceInfo.getModel());
        properties.putString("board", DeviceInfo.getBoard());

        // A relative path is used here. The host comes from the HttpBuilder side, and the shared
        // query from buildQueryParams().
        newSignedRequest("/ta/device/launch")
          .param("did", DeviceId.getDid())
          .param("device_type", "android")
          .param("app_id", AppConfig.getInstance().getAppId())
          .param("distinct_id", DeviceIdProvider.getDistinctId())
          .optParam("properties", properties.toString())
          .callback(callback)
          .send();
    }

    public static void fetchAppConfig(final ResponseCallback callback) {
        // This builds the same query as buildQueryParams(), except app_id comes from
        // AppConfig.getChannelAppId() instead of DeviceIdProvider.getAppId(). A change to one
        // probably needs the same change in the other.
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
        if (DeviceIdProvider.getUserId() != 0) url += "&user_id=" + DeviceIdProvider.getUserId();
        HttpRequests.createWithQuery("/appConfig/get", url)
          .param("version", AppInfo.getVersionCode())
          .callback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  callback.onSuccess(body);
              }
              @Override public void onFail(int statusCode, String body) {
                  callback.onFail(statusCode, body);
              }
          })
          .send();
    }

    /**
     * Optional keys are appended only when set. For example, with an empty package name, an empty
     * open id and user id 0, the string ends at "&plat=renralix". With user id 42 it ends in
     * "&user_id=42". Free-text values go through UrlEncoder, while ids and fixed values are
     * appended raw.
     */
    public static String buildQueryParams() {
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
     * Must run before reportAdvertEvent, because that is the only user of baseUrl. isDev() selects
     * the test host.
     */
    public static void init() {
        reportPageCache = HttpBuilder.getPageCache();
        hostTag = HttpRequests.getHostTag();
        if (AppConfig.getInstance().isDev()) {
            baseUrl = "https:///accredit-test.gamestudio.example";
        } else {
            baseUrl = "https:///accredit.gamestudio.example";
        }
    }

    /**
     * orderId and money must be non-null. An empty string leaves out that parameter instead of
     * sending it blank.
     */
    public static void reportServerEvent(final String eventType, String orderId, String money) {
        HttpClient.RequestBuilder builder = newRequest("https://accredit.gamestudio.example/ks/event");
        builder.body(buildQueryParams());
        builder
          .param("app_id", AppConfig.getInstance().getAppId())
          .param("server_id", DeviceIdProvider.getDeviceId())
          .param("event_type", eventType);
        if (!orderId.isEmpty()) builder.param("order_id", orderId);
        if (!money.isEmpty()) builder.param("money", money);
        builder.callback(new ResponseCallback() {
            @Override public void onSuccess(String body) {
                Logger.info("AdvertNetwork", "API事件上报成功：" + eventType);
            }
            @Override public void onFail(int statusCode, String body) {
                Logger.info("AdvertNetwork", "API事件上报失败：" + eventType);
            }
        }).send();
    }

    public static void activateDevice(String url, String deviceId, final ResponseCallback callback) {
        String params = "device_id=" + deviceId;
        newRequest(url + "/device/active")
          .body(params)
          .callback(new ResponseCallback() {
              @Override public void onSuccess(String body) {
                  callback.onSuccess(body);
              }
              @Override public void onFail(int statusCode, String body) {
                  callback.onFail(statusCode, body);
              }
          })
          .send();
    }
}
