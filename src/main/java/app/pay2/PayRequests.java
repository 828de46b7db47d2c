/*
 * Builds and sends payment HTTP requests: fetching the channel list, creating an order and two
 * kinds of order query. buildBaseJson gathers the shared device, app and channel fields from
 * AppConfig, DeviceId and related helpers. buildPayJson extends that object with order fields read
 * from a PaymentInfo. The two instance methods post these objects as UTF-8 JSON bodies. The static
 * query methods attach their values as request parameters instead. Every request passes its result
 * to the supplied ResponseCallback.
 */
package app.pay2;

import android.text.TextUtils;

import app.account.AppConfig;
import app.cps.AppInfo;
import app.cps.DeviceInfo;
import app.pay.ChannelInfo;
import app.pay.PaymentInfo;
import app.util2.DeviceId;
import app.util2.SdkVersion;

import http.HttpClient;
import http.HttpRequests;
import http.ResponseCallback;
import http.TaProperties;

import java.nio.charset.StandardCharsets;

import log.Logger;

import model.DeviceIdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequests {

    // 基础请求参数 JSON
    private static JSONObject buildBaseJson(PaymentInfo paymentInfo) {
        // A null paymentInfo yields app_id 0, so the base JSON can still be built without payment
        // details. The same value, as a string, also feeds game_info below.
        int appId = paymentInfo == null ? 0 : paymentInfo.getChannelType();
        // resolveChannel returns the SDK channel when it is non-empty; otherwise it falls back to
        // AppConfig's general channel.
        String channel = resolveChannel(AppConfig.getInstance().getSdkChannel());

        JSONObject r = new JSONObject();
        // A JSONException is logged and the partly filled object is still returned, so callers
        // always get a non-null JSONObject.
        try {
            r.put("app_id", appId);
            r.put("did", DeviceId.getDeviceId());
            r.put("plat", "android");
            r.put("channel", channel);
            r.put("device_type", DeviceIdProvider.getDeviceType());
            putIfNotEmpty(r, "package_name", AppInfo.getPackageName());
            r.put("game_info", DeviceId.getGameInfo(String.valueOf(appId), channel));
            r.put("game_info_string", DeviceId.getGameInfoString());

            // ta_properties is added only when TaProperties.get returns non-empty text; otherwise
            // the key is absent rather than empty.
            String TA = TaProperties.get();
            if (!TextUtils.isEmpty(TA)) {
                r.put("ta_properties", TA);
            }

        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return r;
    }

    // 拼接查询字符串
    public static String buildQueryString(PaymentInfo paymentInfo) {
        // paymentInfo must be non-null because getChannelType is called directly. For example,
        // channel type 5 starts the string as "app_id=5&plat=demo&channel=...", and both channel
        // and sdk_channel carry the SDK channel.
        String url =
                "app_id=" + paymentInfo.getChannelType()
                        + "&plat=" + "demo"
                        + "&channel=" + AppConfig.getInstance().getSdkChannel()
                        + "&sdk_channel=" +  AppConfig.getInstance().getSdkChannel()
                        + "&did=" + DeviceId.getDeviceId()
                        + "&sdk_version=" + SdkVersion.getVersion()
                        + "&app_version=" + AppInfo.getVersionName()
                        + "&os_version=" + DeviceInfo.getOsVersion()
                        + "&device_type=" + DeviceIdProvider.getDeviceType();
        // package_name is appended last, and only when non-empty.
        String packageName = AppInfo.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            url += "&package_name=" + packageName;
        }
        return url;
    }

    private static String buildBaseJsonString(PaymentInfo paymentInfo) {
        return buildBaseJson(paymentInfo).toString();
    }

    private static String buildPayJson(String channelId, PaymentInfo paymentInfo) {
        // Starting from the base JSON gives order requests the same device, app and channel fields
        // as the channel-list body.
        JSONObject j = buildBaseJson(paymentInfo);
        try {

            // 下单字段
            j.put("user_id", paymentInfo.getQuantity());
            j.put("pay_channel", channelId);
            j.put("money", paymentInfo.getMoney());
            j.put("num", paymentInfo.getServerId());
            j.put("cp_order_id", paymentInfo.getCpOrderId());
            putIfNotEmpty(j, "server_id",paymentInfo.getOrderNo());
            putIfNotEmpty(j, "server_name",  paymentInfo.getExtra());
            putIfNotEmpty(j, "role_id",  paymentInfo.getNotifyUrl());
            putIfNotEmpty(j, "role_name",  paymentInfo.getReturnUrl());
            putIfNotEmpty(j, "item_id", paymentInfo.getDescription());
            putIfNotEmpty(j, "item", paymentInfo.getItemName());
            putIfNotEmpty(j, "custom", paymentInfo.getAttach());
            // ts is sent only for a positive create time; zero or a negative value leaves the key
            // out.
            if (paymentInfo.getCreateTime() > 0L) {
                j.put("ts",  paymentInfo.getCreateTime());
            }
            putIfNotEmpty(j, "notify_url",  paymentInfo.getSign());
            // One configured pay callback URL fills both return_url and quit_url, and both keys
            // are skipped when it is empty.
            String callbackUrl = AppConfig.getInstance().getPayCallbackUrl();
            putIfNotEmpty(j, "return_url", callbackUrl);
            putIfNotEmpty(j, "quit_url", callbackUrl);
            putIfNotEmpty(j, "sign", paymentInfo.getPayUrl());
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return j.toString();
    }

    // 按完整 URL 创建请求，并附加查询字符串
    private static HttpClient.RequestBuilder createRequest(String channelPath, String url) {
        HttpClient.RequestBuilder b = HttpRequests.forUrl(channelPath);
        // Common params are set only for a non-empty query string; null or empty leaves the
        // builder as created from the full URL.
        if (!TextUtils.isEmpty(url)) {
            b.setCommonParams(url);
        }
        return b;
    }

    private static HttpClient.RequestBuilder newRequest(String channelPath, String url) {
        // Both callers pass null for url, so only the path reaches forApi.
        HttpClient.RequestBuilder b = HttpRequests.forApi(channelPath, url);
        return b;
    }

    private static HttpClient.RequestBuilder newGetRequest( String channelPath) {
        // The path is appended directly to the base URL, so it must begin with a slash, as in
        // queryOrder.
        HttpClient.RequestBuilder b = HttpRequests.forUrl(HttpRequests.getBaseUrl() + channelPath);
        return b;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so optional keys are omitted rather than sent
     * empty.
     */
    private static void putIfNotEmpty(JSONObject j, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            j.put(key, value);
        }
    }

    /**
     * Sends order_id and device_type as parameters. This is the only request here that calls
     * execute with false.
     */
    public static void queryOrder(String orderNo, ResponseCallback callback) {
        newGetRequest(  "/pay/order/query")
                .addParam("order_id", orderNo)
                .addParam("device_type", DeviceIdProvider.getDeviceType())
                .setCallback(callback)
                .execute(false);
    }

    public static void queryOrderStatus(PaymentInfo paymentInfo, String orderNo, ResponseCallback callback) {
        // A configured brand URL is used as-is. When none is set, a default host is used instead,
        // switched to its test host in dev mode.
        String url = AppConfig.getInstance().getOverseasBrandUrl();
        if (TextUtils.isEmpty(url)) {
            if (!AppConfig.getInstance().getOverseasBrandUrl().isEmpty()) {
                url = AppConfig.getInstance().getOverseasBrandUrl();
            } else {
                url = "https://bamboo.example";
            }
            if (AppConfig.getInstance().isDev()) {
                url = url.replace("https://bamboo", "https://bamboo-t1");
            }
        }
        // With a configured host H, the request goes to H + "/order/query", carrying the
        // buildQueryString output as common params plus order_id.
        String queryUrl = url + "/order/query";
        // paymentInfo must be non-null, because buildQueryString dereferences it.
        String queryString = buildQueryString(paymentInfo);
        createRequest(queryUrl, queryString)
                .addParam("order_id", orderNo)
                .setCallback(callback)
                .execute();
    }

    /**
     * Returns the first non-empty value among the argument, the SDK channel and the app channel.
     * The last may itself be empty or null.
     */
    private static String resolveChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        String sdkChannel = AppConfig.getInstance().getSdkChannel();
        if (!TextUtils.isEmpty(sdkChannel)) {
            return sdkChannel;
        }
        return AppConfig.getInstance().getChannel();
    }

    // 拉取支付渠道列表，请求体为基础 JSON
    public void fetchChannelList(PaymentInfo paymentInfo, ResponseCallback callback) {
        // The body is only the base JSON, so this request carries device, app and channel fields
        // but no order data.
        HttpClient.RequestBuilder b = newRequest("/lvmeng/pay/channel/list", null);

        b.header("Content-type", "application/json; charset=UTF-8");


        // Encoding with UTF-8 matches the charset declared in the Content-type header above.
        b.body(buildBaseJsonString(paymentInfo).getBytes(StandardCharsets.UTF_8));

        // The caller's callback is wrapped in HttpClient.JsonCallback before the request executes.
        b.setCallback(new HttpClient.JsonCallback(callback))
                .execute();
    }

    // 创建订单，请求体含 pay_channel
    public void createOrder( ChannelInfo channel, PaymentInfo paymentInfo, ResponseCallback callback) {
        // A null channel gives an empty id, so the path ends in "/create/" and pay_channel is sent
        // as an empty string.
        String channelId = channel == null ? "" : channel.getChannelId();

        // The channel id appears twice: appended to the path and in the body as pay_channel.
        HttpClient.RequestBuilder b = newRequest(  "/lvmeng/pay/order/create/"+channelId, null);
        b.header("Content-type", "application/json; charset=UTF-8");

        b.body(buildPayJson(channelId, paymentInfo).getBytes(StandardCharsets.UTF_8));

        b.setCallback(new HttpClient.JsonCallback(callback))
                .execute();
    }
}
