/*
 * Fans analytics and attribution calls out to a ThinkingAnalytics SDK instance and to a list of
 * adapter implementations of AnalyticsApi, while adding attribution, retention and cross-day logic
 * of its own. attachBaseContext builds the adapter list, applicationCreate stores the listener,
 * acceptAgreement creates the SDK on a serial task and wires attribution and lifecycle tracking,
 * and init sets the app context. After that, every taEvent goes through the three-argument
 * taEvent. There it may trigger attribution through advertAttribute, be stored for the midnight
 * replay, be forwarded to each adapter and finally be tracked in the SDK. The SDK handle, the
 * preset cache, the addiction rule fields and the cross-day state are shared across these paths.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import cn.thinkingdata.analytics.TDFirstEvent;
import cn.thinkingdata.analytics.TDPresetProperties;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.welnevia.AnalyticsApi;
import com.welnevia.BambooAnalytics;
import com.welnevia.model.BBPresetProperties;

import app.advert.AdjustAdapter;
import app.advert.AdvertApi;
import app.advert.AppsFlyerAdapter;
import app.advert.ChannelBridge;
import app.advert.DefaultChannelBridge;
import app.advert.ThinkingDataHelper;
import app.advert2.OptionalAdvertLoader;
import app.advert2.SensitiveDataMasker;
import app.account.AppConfig;
import app.account.SdkManager;
import app.account.SerialTaskRunner;
import app.cps.AppInfo;
import app.cps.ChannelInfo;
import app.cps.CpsInfoUtil;
import app.cps.DateUtil;
import app.cps.DeviceInfo;
import app.cps.JsonHelper;
import app.cps.PrefsStore;
import app.crashlog.ErrorReporter;
import app.util2.SdkVersion;
import log.Logger;
import model.DeviceIdProvider;

import http.ResponseCallback;
import http.TaProperties;

import lifecycle.LifecycleHelper;

import callback.ApplicationCallback;
import callback.Callback;
import callback.FcmNotificationListener;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each AnalyticsApi call is applied to the SDK when it exists and then repeated on every adapter
 * in advertInterfaceArrayList, so adding an adapter to the list is enough to have it receive all
 * calls.
 */
public class Advert implements AnalyticsApi {
    private static final String TAG = "AdvertCN";
    private static final String EVENT_SDK_MODULE_VERSIONS = "sdk_module_versions";
    private static final String PROP_SDK_MODULE_COUNT = "sdk_module_count";
    private static final String PROP_SDK_MODULE_VERSIONS_JSON = "sdk_module_versions_json";
    private static final String PROP_APK_SIGN = "apk_sign";
    /**
     * Events named here still reach the adapters and the attribution logic, but
     * shouldUploadToThinkingAnalytics keeps them out of the SDK's track call.
     */
    private static final List<String> THINKING_ANALYTICS_BLOCKED_EVENTS = Arrays.asList(
            "bamboo_account_register"
    );
    /**
     * Name of the shared-preferences file that roleSetOnce reads the stored "advert_match" JSON
     * from.
     */
    public static final String SP_NAME = "renralix_game_sdk";
    /**
     * Built once on the first acceptAgreement and reused after that. It is copied before it goes
     * to the SDK, so the later "ta_distinct_id" entry only shows up in the "Referrer" report.
     */
    private JsonHelper initProperties;
    private Context appContext;
    /**
     * Created only in attachBaseContext. Every forwarding loop iterates it without a null check,
     * so attachBaseContext has to run before any other method of this class.
     */
    private ArrayList<AnalyticsApi> advertInterfaceArrayList;
    private ApplicationCallback advertListener;
    private FcmNotificationListener notificationListener;

    /**
     * Set once by deprecatedInitAttribution. While it is null, advertAttribute skips every bridge
     * call and every sdk_attribution_* event.
     */
    private ChannelBridge bambooAttribution;

    /**
     * Resolved lazily from AppConfig by crossDayEvent or setCrossDay, whichever runs first, and
     * then kept.
     */
    private TimeZone timeZone;
    /**
     * Day string from DateUtil.formatDate for the last day recorded in memory. It lets
     * crossDayEvent return before it reads preferences.
     */
    private String curEventDay;
    /**
     * Holds the latest properties of "bamboo_account_login" and "bamboo_role_enter", keyed by
     * event name, so they can be sent again after midnight.
     */
    private final HashMap<String, JSONObject> eventMap = new HashMap<>();
    /**
     * Volatile because acceptAgreement runs on SerialTaskRunner and resets it there, while
     * getTaEventPresetProperties can be called from another thread.
     */
    private volatile JSONObject taEventPresetPropertiesCache;
    private ThinkingAnalyticsSDK mThinkingAnalytics;
    /**
     * Starts empty. It is filled either from the "package" ad position in acceptAgreement or from
     * the bridge's channel user id, and then passed to lifecycleHelper.start.
     */
    private String packageAdPosition = "";

    /**
     * The helper reports through these callbacks, so its events go through the same dispatch and
     * cross-day handling as the caller's events.
     */
    private final LifecycleHelper lifecycleHelper =
            new LifecycleHelper(new LifecycleHelper.Listener() {
                @Override
                public void taEvent(String eventName, JSONObject properties) {
                    Advert.this.taEvent(eventName, properties);
                }

                @Override
                public void taUserSetOnce(JSONObject properties) {
                    Advert.this.taUserSetOnce(properties);
                }
            });


    /**
     * The addiction rule. An empty event name turns matching off in taEvent, and an empty field
     * name makes any event with that name match.
     */
    private String addictionEventName = "";
    private String addictionFieldName = "";
    private String addictionFieldValue = "";

    /**
     * Dedupes purchases by cp_order_id, forwards the event to the channel bridge and, for the
     * "api" channel, reports it to AdvertApi. A duplicate order returns before any of this.
     */
    private void advertAttribute(String eventName, JsonHelper properties) {
        // Known order ids are stored as one "-"-joined string. Example: after orders A1 and B2 it
        // reads "-A1-B2", which splits into "", "A1" and "B2". A third purchase with id A1 matches
        // and returns. An empty or missing id skips the dedupe.
        if ("PURCHASE".equals(eventName)) {
            String eventId = properties.getString("cp_order_id");
            if (null != eventId && !eventId.isEmpty()) {
                String orderList = PrefsStore.getString2("AdvertCPOrderId", "");
                if (!orderList.isEmpty()) {
                    for (String id : orderList.split("-")) {
                        if (id.equals(eventId)) {
                            return;
                        }
                    }
                }
                orderList += "-" + eventId;
                PrefsStore.putString2("AdvertCPOrderId", orderList);
            }
        }

        // attributeProperties only gets an "exception" entry when the synchronous part throws. The
        // checkOrder outcome is reported separately through reportPaymentAttribute.
        if (null != bambooAttribution) {
            JsonHelper attributeProperties = new JsonHelper();
            if ("PURCHASE".equals(eventName)) {
                try {
                    String finalEventId = properties.getString("cp_order_id");
                    // Defaults to 1 when "money" is absent. That value goes to checkOrder and is
                    // reported as the real amount.
                    int payMoney = properties.getInt("money", 1);
                    AdvertApi.checkOrder(finalEventId, payMoney, new Callback<String>() {
                        @Override
                        public void onSuccess(String responseString) {
                            // An empty or missing data object counts as "no ruling": the purchase
                            // is tracked and reported with is_intercept 1 and both amounts equal.
                            JsonHelper jsonData = new JsonHelper(responseString).getObject("data");
                            if (jsonData == null || jsonData.isEmpty()) {
                                bambooAttribution.trackEvent(eventName, properties);
                                reportPaymentAttribute(payMoney, payMoney, 1, finalEventId);
                                return;
                            }

                            // "status" takes precedence over "is_callback", and both default to 1.
                            // Any other value suppresses the bridge trackEvent call, but the
                            // deduction event is still sent.
                            int intercept = 1;
                            if (jsonData.hasKey("status")) {
                                intercept = jsonData.getInt("status", 1);
                            } else if (jsonData.hasKey("is_callback")) {
                                intercept = jsonData.getInt("is_callback", 1);
                            }
                            // A positive server amount replaces "money" before tracking. When the
                            // server sends no amount, -1 is reported as attribution_money.
                            // Example: paid 600, server money 300, status 1 gives a tracked money
                            // of 300 and reality 600 / attribution 300.
                            int checkMoney = jsonData.optInt("money", -1);
                            if (checkMoney > 0) {
                                properties.putInt("money", checkMoney);
                            }
                            if (intercept == 1) {
                                bambooAttribution.trackEvent(eventName, properties);
                            }
                            reportPaymentAttribute(payMoney, checkMoney, intercept, finalEventId);
                        }

                        @Override
                        public void onFail(int code, String message) {
                            bambooAttribution.trackEvent(eventName, properties);
                            reportPaymentAttribute(payMoney, payMoney, 1, finalEventId);
                        }
                    });

                } catch (Exception e) {
                    Logger.logUnhandled(e);
                    bambooAttribution.trackEvent(eventName, properties);
                    attributeProperties.putString("exception", e.getMessage());
                }
            } else {
                try {
                    bambooAttribution.trackEvent(eventName, properties);
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                    attributeProperties.putString("exception", e.getMessage());
                }
            }

            // Register, addiction and purchase each send a matching sdk_attribution_* event. Other
            // attributed names, such as ACCOUNT_LOGIN or RETENTION2, send none.
            switch (eventName) {
                case "REGISTER_ACCOUNT":
                    this.taEvent("sdk_attribution_register", attributeProperties.getJsonObject());
                    break;
                case "BAMBOO_ADDICTION":
                    this.taEvent("sdk_attribution_addiction", attributeProperties.getJsonObject());
                    break;
                case "PURCHASE":
                    this.taEvent("sdk_attribution_purchase", attributeProperties.getJsonObject());
                    break;
                default:
                    break;
            }
        }

        // Runs whether or not a bridge exists. Only PURCHASE carries an amount, which defaults to
        // 0 here rather than 1.
        boolean isSupportChannel = ThinkingDataHelper.isEnabled();
        if (isSupportChannel && AppConfig.getInstance().getAdvertChannel().equals("api")) {
            int money = eventName.equals("PURCHASE") ? properties.getInt("money", 0) : 0;
            AdvertApi.reportAdvertEvent(eventName, money);
        }
    }

    /**
     * Sends "bamboo_pay_deduction" with the locally paid amount, the amount used for attribution
     * and the intercept flag, so the two amounts can be compared in analytics.
     */
    private void reportPaymentAttribute(int realMoney, int realAdMoney, int isCheck, String cpOrderId) {
        JsonHelper jsonHelper = new JsonHelper();
        jsonHelper.putInt("reality_money", realMoney);
        jsonHelper.putInt("attribution_money", realAdMoney);
        jsonHelper.putInt("is_intercept", isCheck);
        jsonHelper.putString("cp_order_id", cpOrderId);
        this.taEvent("bamboo_pay_deduction", jsonHelper.getJsonObject());
    }

    @Deprecated
    private void deprecatedInitAttribution(Activity activity) {
        if (bambooAttribution != null) {
            return;
        }
        String channel = AppConfig.getInstance().getAdvertChannel();

        String packageName = "";
        // A non-empty value from CpsInfoUtil.getHumChannel becomes a super property through
        // BambooAnalytics before any bridge is chosen.
        String humChannel = CpsInfoUtil.getHumChannel(activity);
        if (!humChannel.isEmpty()) {
            JsonHelper jsonHelper = new JsonHelper();
            jsonHelper.putString("bytedance_channel", humChannel);
            BambooAnalytics.get().setSuperProperties(jsonHelper.getJsonObject());
        }

        if (channel.equals("tt")) {
            // For the "tt" channel, values containing "xt" or "zb" add an adapter through
            // OptionalAdvertLoader instead of creating a bridge, so bambooAttribution stays null
            // on that path.
            if (humChannel.contains("xt") || humChannel.contains("zb")) {
                OptionalAdvertLoader.loadReyunAdvert(advertInterfaceArrayList);
            } else {
                packageName = "com.welnevia.bytedance.BytedanceAttribution";
            }
        } else if (channel.equals("gdt")) {
            packageName = "com.welnevia.tencent.TencentAttribution";
        } else if (channel.equals("ks")) {
            bambooAttribution = new DefaultChannelBridge();
        }

        try {
            // The bridge class is loaded by name. If it is not on the classpath, the exception is
            // logged and the method goes on with no bridge.
            if (packageName.length() > 1) {
                Class<?> advertClass = Class.forName(packageName);
                bambooAttribution = (ChannelBridge) advertClass.newInstance();
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }

        if (bambooAttribution != null) {
            try {
                // Only a created bridge can supply the channel user id that later goes to
                // lifecycleHelper.start.
                packageAdPosition = bambooAttribution.getChannelUserId(activity);
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
    }

    /**
     * Shallow merge: every key of src is written into dest, and values already in dest are
     * overwritten. A null argument does nothing.
     */
    private void mergeJSONObject(JSONObject dest, JSONObject src) {
        if (dest == null || src == null) {
            return;
        }
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                dest.put(key, src.opt(key));
            } catch (JSONException e) {
                Logger.logUnhandled(e);
            }
        }
    }

    /**
     * When ThinkingDataHelper reports the config as loaded, the rule comes from preferences.
     * Otherwise it is fetched from the server and persisted.
     */
    private void loadAppConfig() {
        if (ThinkingDataHelper.isConfigLoaded()) {
            this.addictionEventName = PrefsStore.getString2("addiction_name", "");
            this.addictionFieldName = PrefsStore.getString2("addiction_field", "");
            this.addictionFieldValue = PrefsStore.getString2("addiction_value", "");
            return;
        }

        AdvertApi.fetchAppConfig(new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                // Each present key updates the field even when its value is empty. Only non-empty
                // values are persisted, so an empty server value clears the rule in memory but not
                // in preferences.
                JsonHelper jsonData = new JsonHelper(responseString).getObject("data");
                if (jsonData.hasKey("checkAgreement")) {
                    PrefsStore.putInt2("checkAgreement", jsonData.getInt("checkAgreement", 0));
                }
                if (jsonData.hasKey("addiction_name")) {
                    addictionEventName = jsonData.getString("addiction_name");
                    if (!addictionEventName.isEmpty()) {
                        PrefsStore.putString2("addiction_name", addictionEventName);
                    }
                }
                if (jsonData.hasKey("addiction_field")) {
                    addictionFieldName = jsonData.getString("addiction_field");
                    if (!addictionFieldName.isEmpty()) {
                        PrefsStore.putString2("addiction_field", addictionFieldName);
                    }
                }
                if (jsonData.hasKey("addiction_value")) {
                    addictionFieldValue = jsonData.getString("addiction_value");
                    if (!addictionFieldValue.isEmpty()) {
                        PrefsStore.putString2("addiction_value", addictionFieldValue);
                    }
                }
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

    /**
     * Counts calendar days since the first call for this openId and returns the new count. It
     * returns 0 when today has already been counted.
     */
    private int incrementDay(Context context, String openId) {
        SharedPreferences prefs = context.getSharedPreferences("login_day:" + openId, Context.MODE_PRIVATE);
        int day = prefs.getInt("day", 0);
        long time = prefs.getLong("time", 0L);
        long nowTime = System.currentTimeMillis() / 1000L;
        // Rounds down to the most recent point where nowTime + 28800 is a multiple of 86400.
        // Example: nowTime = 867600 gives (28800 + 867600) % 86400 = 32400, so zeroMorning =
        // 835200.
        long zeroMorning = nowTime - ((28800 + nowTime) % 86400L);
        boolean isSuccess = false;

        if (time == 0L) {
            time = zeroMorning;
            day = 1;
            isSuccess = true;
        } else if (zeroMorning != time) {
            // Whole boundaries crossed since the stored day are added. Example: first login gives
            // day 1; a login five days later gives offset 5 and day 6. The intermediate counts are
            // never returned, so the retention2 and retention3 checks never see them.
            int offset = (int) ((zeroMorning - time) / 86400L);
            day += offset;
            time = zeroMorning;
            isSuccess = true;
        }

        if (isSuccess) {
            prefs.edit().putInt("day", day).apply();
            prefs.edit().putLong("time", time).apply();
            Logger.debugWithTag(TAG, "login day:" + day + " time:" + time);
            return day;
        }
        return 0;
    }

    /**
     * Runs the midnight replay: when the date has changed and the current hour is "00", it resends
     * the stored login and role-enter events plus "ta_app_start" once per day.
     */
    private void crossDayEvent() {
        if (null == appContext) {
            return;
        }
        if (null == timeZone) {
            String timeZoneId = AppConfig.getInstance().getTimeZone();
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }
        String nowDay = DateUtil.formatDate(timeZone);
        // If the day is unchanged in memory, it returns at once. On a new day it waits until the
        // hour is "00", so a day that passes with no call during that hour gets no replay.
        if (null != curEventDay && curEventDay.equals(nowDay)) {
            return;
        } else {
            String nowHour = DateUtil.formatHour(timeZone);
            if (!nowHour.equals("00")) {
                return;
            }
        }

        SharedPreferences prefs = appContext.getSharedPreferences("cross_day", Context.MODE_PRIVATE);
        String preDay = prefs.getString("event_day", "");
        // The day in preferences guards against a second replay after a restart on the same day.
        if (preDay.equals(nowDay)) {
            return;
        }

        Logger.debugWithTag(TAG, "send cross data:" + nowDay + " " + preDay);
        for (Map.Entry<String, JSONObject> key2Json : eventMap.entrySet()) {
            // isCross is false so the replayed events do not go back into eventMap or trigger
            // another replay check.
            taEvent(key2Json.getKey(), key2Json.getValue(), false);
        }
        taEvent("ta_app_start", new JSONObject(), false);

        prefs.edit().putString("event_day", nowDay).apply();
        curEventDay = nowDay;
    }

    /**
     * Marks today as already replayed, in memory and in preferences. acceptAgreement and every
     * login or role-enter event call it, so the replay only fires when the app is still running
     * into a new day.
     */
    private void setCrossDay() {
        if (null == appContext) {
            return;
        }
        if (null == timeZone) {
            String timeZoneId = AppConfig.getInstance().getTimeZone();
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }
        SharedPreferences prefs = appContext.getSharedPreferences("cross_day", Context.MODE_PRIVATE);
        String nowDay = DateUtil.formatDate(timeZone);
        prefs.edit().putString("event_day", nowDay).apply();
        curEventDay = nowDay;
    }

    /**
     * Login and role-enter events are stored for replay and reset the day marker. Every other
     * crossing event runs the replay check instead.
     */
    private void sendCrossEvent(String eventName, JSONObject eventProperties) {
        if (eventName.equals("bamboo_account_login") || eventName.equals("bamboo_role_enter")) {
            eventMap.put(eventName, eventProperties);
            setCrossDay();
        } else {
            crossDayEvent();
        }
    }

    /**
     * Day counts 2, 3 and 7 from incrementDay send retention events. The returned 0 for an already
     * counted day, and every other count, send nothing.
     */
    private void tickRetention(String openId) {
        if (appContext != null) {
            int day = incrementDay(appContext, openId);
            JsonHelper retentionProperties = new JsonHelper();
            retentionProperties.putString("open_id", openId);
            if (day == 2) {
                this.taEvent("retention2", retentionProperties.getJsonObject());
            } else if (day == 3) {
                this.taEvent("retention3", retentionProperties.getJsonObject());
            } else if (day == 7) {
                this.taEvent("retention7", retentionProperties.getJsonObject());
            }
        }
    }

    /**
     * The first non-null result from the SDK is cached until acceptAgreement clears it. Null is
     * returned, and nothing is cached, while the SDK or its presets are missing.
     */
    private JSONObject getTaEventPresetProperties() {
        JSONObject cachedPresetProperties = taEventPresetPropertiesCache;
        if (cachedPresetProperties != null) {
            return cachedPresetProperties;
        }
        ThinkingAnalyticsSDK thinkingAnalytics = mThinkingAnalytics;
        if (thinkingAnalytics == null) {
            return null;
        }
        TDPresetProperties presetProperties = thinkingAnalytics.getPresetProperties();
        if (presetProperties == null) {
            return null;
        }
        cachedPresetProperties = presetProperties.toEventPresetProperties();
        taEventPresetPropertiesCache = cachedPresetProperties;
        return cachedPresetProperties;
    }

    /**
     * Deep copy through a string round trip, so receivers can change their copy without touching
     * the caller's object. Null stays null, and a failed copy gives an empty object.
     */
    private JSONObject copyJSONObject(JSONObject source) {
        if (source == null) {
            return null;
        }
        try {
            return new JSONObject(source.toString());
        } catch (Exception e) {
            Logger.warnWithThrowable(TAG, "copy ThinkingData properties failed", e);
            return new JSONObject();
        }
    }

    /**
     * Builds the JSON handed to TaProperties: preset properties first, then super properties
     * overriding them, then "#account_id" and "#distinct_id", with empty strings in place of
     * missing ids. Without the SDK it returns "".
     */
    private String buildTaPropertiesContent() {
        ThinkingAnalyticsSDK thinkingAnalytics = mThinkingAnalytics;
        if (thinkingAnalytics == null) {
            return "";
        }

        JSONObject properties = new JSONObject();
        mergeJSONObject(properties, getTaEventPresetProperties());
        mergeJSONObject(properties, thinkingAnalytics.getSuperProperties());
        try {
            String accountId = thinkingAnalytics.getStatusAccountId();
            properties.put("#account_id", TextUtils.isEmpty(accountId) ? "" : accountId);
            String distinctId = thinkingAnalytics.getDistinctId();
            properties.put("#distinct_id", TextUtils.isEmpty(distinctId) ? "" : distinctId);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return properties.toString();
    }

    /**
     * Sends one "sdk_module_versions" event with a count, one flat property per module and the
     * whole map as a JSON string. An empty map sends nothing, and errors are reported and logged.
     */
    private void trackSdkModuleVersions(Context context) {
        if (mThinkingAnalytics == null) {
            return;
        }
        try {
            Map<String, String> sdkModuleVersions = SdkVersion.getModuleVersions(context);
            if (sdkModuleVersions.isEmpty()) {
                return;
            }

            JSONObject properties = new JSONObject();
            JSONObject sdkVersionJson = new JSONObject();
            properties.put(PROP_SDK_MODULE_COUNT, sdkModuleVersions.size());
            for (Map.Entry<String, String> entry : sdkModuleVersions.entrySet()) {
                String moduleKey = entry.getKey();
                String version = entry.getValue();
                properties.put(buildSdkModuleVersionKey(moduleKey), version);
                sdkVersionJson.put(moduleKey, version);
            }
            properties.put(PROP_SDK_MODULE_VERSIONS_JSON, sdkVersionJson.toString());
            mThinkingAnalytics.track(EVENT_SDK_MODULE_VERSIONS, properties);
        } catch (Exception e) {
            ErrorReporter.reportException(TAG, "trackSdkModuleVersions", e);
            Logger.logUnhandled(e);
        }
    }

    /**
     * Dashes and dots become underscores. Example: "core-ui.v2" becomes "sdk_module_core_ui_v2".
     */
    private String buildSdkModuleVersionKey(String moduleKey) {
        return "sdk_module_" + moduleKey.replace('-', '_').replace('.', '_');
    }

    private boolean shouldUploadToThinkingAnalytics(String eventName) {
        return !THINKING_ANALYTICS_BLOCKED_EVENTS.contains(eventName);
    }

    /**
     * Packs the cached channel fields into JSON and encodes it as Base64 without line breaks, so
     * it fits in one string user property.
     */
    private String buildCpsDebugTrace() {
        ChannelInfo channelInfo = CpsInfoUtil.getCachedInfo();
        JsonHelper trace = new JsonHelper();
        trace.putString("cps", channelInfo.getCps());
        trace.putString("cpsGroup", channelInfo.getCpsGroup());
        trace.putString("cpsGroupSub", channelInfo.getCpsGroupSub());
        trace.putString("rCps", channelInfo.getRCps());
        trace.putString("rCpsGroup", channelInfo.getRCpsGroup());
        trace.putBoolean("bytedanceInstalled", channelInfo.isBytedanceInstalled());
        trace.putBoolean("reyunInstalled", channelInfo.isReyunInstalled());
        return Base64.encodeToString(trace.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A null argument means "read the stored match". Ad fields from a non-empty match win.
     * Otherwise, unless API attribution is on, the configured source channel and ad position are
     * set once instead.
     */
    private void roleSetOnce(JsonHelper properties) {
        if (properties == null) {
            // Uses appContext, so this only works after init has set it.
            SharedPreferences prefs = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String data = prefs.getString("advert_match", "");
            properties = new JsonHelper(data);
        }

        if (properties.isNotEmpty()) {
            JsonHelper roleProperties = new JsonHelper();
            String adSource = properties.getString("ads_source");
            String adAccountId = properties.getString("ads_account_id");
            String adProject = properties.getString("ads_project_id");
            String adPromotion = properties.getString("ads_promotion_id");
            roleProperties.putInt("ads_os", 0);
            roleProperties.putString("ads_source", adSource);
            roleProperties.putString("ads_account_id", adAccountId);
            roleProperties.putString("ads_project_id", adProject);
            roleProperties.putString("ads_promotion_id", adPromotion);
            this.taUserSetOnce(roleProperties.getJsonObject());
        } else if (!AppConfig.getInstance().isApiAttribution()) {
            JsonHelper roleProperties = new JsonHelper();
            roleProperties.putString("ads_source", AppConfig.getInstance().getSourceChannel());
            roleProperties.putString("ads_promotion_id", AppConfig.getInstance().getAdPosition());
            this.taUserSetOnce(roleProperties.getJsonObject());
        }
    }

    /**
     * Sends the SDK device id to the TA server URL from AppConfig. Nothing is sent when the id is
     * empty.
     */
    private void syncServerTime() {
        String deviceId = mThinkingAnalytics.getDeviceId();
        if (deviceId.isEmpty()) {
            return;
        }

        String serverUrl = AppConfig.getInstance().getTaServerUrl();
        AdvertApi.activateDevice(serverUrl, deviceId, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                JsonHelper jsonData = new JsonHelper(responseString).getObject("data");
                // Zero or missing values are skipped. Server time drives taCalibrateTime, and the
                // activation time becomes the "device_active_time" super property for the SDK and
                // every adapter.
                long serverTime = jsonData.getLong("server_ms", 0);
                long activeTime = jsonData.getLong("device_active_ms", 0);

                if (serverTime > 0) {
                    taCalibrateTime(serverTime);
                }
                if (activeTime > 0) {
                    JsonHelper activeProperties = new JsonHelper();
                    activeProperties.putString("device_active_time", DateUtil.formatTimestamp(activeTime));
                    setSuperProperties(activeProperties.getJsonObject());
                }
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

    @Override
    public void attachBaseContext(Context context) {
        CpsInfoUtil.initCpsInfo(context);
        advertInterfaceArrayList = new ArrayList<>();

        String adjustToken = AppConfig.getInstance().getAdjustToken();
        if (adjustToken != null && !adjustToken.isEmpty()) {
            advertInterfaceArrayList.add(new AdjustAdapter());
        }
        String appsflyerKey = AppConfig.getInstance().getAppsflyerDevKey();
        if (appsflyerKey != null && !appsflyerKey.isEmpty()) {
            advertInterfaceArrayList.add(new AppsFlyerAdapter());
        }

        ChannelInfo channelInfo = CpsInfoUtil.getCpsInfo(context);
        OptionalAdvertLoader.loadDouyinDataLinkAdvert(advertInterfaceArrayList);
        String cpsGroup = channelInfo.getCpsGroup();
        // Branches are checked in order and only the first matching group loads its adapters. The
        // earlier and later loader calls run for every group.
        if ("tt".equals(cpsGroup)) {
            OptionalAdvertLoader.loadBytedanceAdvert(advertInterfaceArrayList);
            OptionalAdvertLoader.loadBytedanceAdvertWithReyunRule(
                    context,
                    advertInterfaceArrayList
            );
        } else if ("gdt".equals(cpsGroup)) {
            OptionalAdvertLoader.loadGdtAdvert(advertInterfaceArrayList);
            OptionalAdvertLoader.loadGdtAdvertWithReyunRule(
                    context,
                    advertInterfaceArrayList
            );
        } else if ("ks".equals(cpsGroup)) {
            OptionalAdvertLoader.loadKsAdvert(advertInterfaceArrayList);
            OptionalAdvertLoader.loadReyunAdvert(advertInterfaceArrayList);
        } else if ("taptap".equals(cpsGroup)) {
            OptionalAdvertLoader.loadReyunAdvert(advertInterfaceArrayList);
        } else if (CpsInfoUtil.isCpsChannel(cpsGroup)) {
            OptionalAdvertLoader.loadReyunAdvert(advertInterfaceArrayList);
        }
        if ("huawei".equals(AppConfig.getInstance().getSdkChannel())) {
            try {
                // This adapter is loaded by name. If it cannot be found or created, the error is
                // logged and no adapter is added.
                final Class<?> cls = Class.forName("com.welnevia.huawei.HuaweiAnalytics");
                AnalyticsApi analyticsApi = (AnalyticsApi) cls.newInstance();
                advertInterfaceArrayList.add(analyticsApi);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                Logger.logUnhandled(e);
            }
        }
        OptionalAdvertLoader.loadTapTapAdvert(advertInterfaceArrayList);

        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.attachBaseContext(context);
        }
    }

    @Override
    public void applicationCreate(Context context, ApplicationCallback advertListener) {
        this.advertListener = advertListener;
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.applicationCreate(context, advertListener);
        }
    }

    @Override
    public void acceptAgreement(Activity context, Callback<Void> acceptCallback) {
        Logger.info(TAG, "acceptAgreement: ");
        final Context applicationContext = context.getApplicationContext();
        AppConfig.getInstance().resolveChannelSource(applicationContext);
        SerialTaskRunner.execute(() -> {
            SdkManager.getInstance().init(applicationContext);
            AdvertApi.init();
            String sourceChannel = AppConfig.getInstance().getSourceChannel();
            String advertPosition = AppConfig.getInstance().getAdPosition();

            try {
                if (initProperties == null) {
                    initProperties = new JsonHelper();
                    initProperties.putString("source_channel", sourceChannel);
                    initProperties.putString("channel", AppConfig.getInstance().getChannel());
                    CpsInfoUtil.putCpsParams(applicationContext, initProperties);
                    String maskSign = SensitiveDataMasker.getMaskedValue(applicationContext);
                    if (!TextUtils.isEmpty(maskSign)) {
                        initProperties.putString(PROP_APK_SIGN, maskSign);
                    }
                    if ("CloudFullPackage".equals(AppConfig.getInstance().getExtraSource())) {
                        initProperties.putInt("cloud_full_package", 1);
                    }
                }

                // The SDK is given a copy, so adding "ta_distinct_id" below does not change its
                // registration properties.
                JSONObject registerProperties = copyJSONObject(initProperties.getJsonObject());
                mThinkingAnalytics = ThinkingDataHelper.createSdk(applicationContext, registerProperties);
                // The preset cache is cleared so getTaEventPresetProperties reads from the SDK
                // instance just created.
                taEventPresetPropertiesCache = null;
                if (mThinkingAnalytics != null) {
                    // SDK 初始化后提交 TA preset 上传内容的构建。
                    TaProperties.submit(this::buildTaPropertiesContent);
                    String taDistinctId = mThinkingAnalytics.getDistinctId();
                    initProperties.putString("ta_distinct_id", taDistinctId);
                    DeviceIdProvider.save(mThinkingAnalytics.getDeviceId(), taDistinctId);
                    trackSdkModuleVersions(applicationContext);
                    // The module versions and time sync need mThinkingAnalytics, so they only run
                    // inside this check.
                    syncServerTime();
                }
                SdkManager.getInstance().release();
                // Only the "renralix" SDK channel loads the addiction rule. Other channels keep
                // matching off.
                if (AppConfig.getInstance().getSdkChannel().equals("renralix")) {
                    loadAppConfig();
                }

                JsonHelper jsonHelper = new JsonHelper();
                jsonHelper.putInt("ads_os", 0);
                // In the "package" channel the configured ad position is used for lifecycle
                // tracking. The bridge created next can replace it.
                if (AppConfig.getInstance().getAdvertChannel().equals("package")) {
                    jsonHelper.putString("ba_ad_position", advertPosition);
                    packageAdPosition = advertPosition;
                }
                this.taUserSetOnce(jsonHelper.getJsonObject());
                // Marks today as replayed so the first crossing event after startup does not
                // resend stale events.
                setCrossDay();
                // The attribution bridge sets packageAdPosition, which lifecycleHelper.start reads.
                initAttribution(context);
                activeAttribution(context);
                lifecycleHelper.start(applicationContext, packageAdPosition);
            } catch (Exception ex) {
                // Any exception above is only logged, so the report, the stored flag and the
                // callbacks below still run.
                Logger.logUnhandled(ex);
            }

            advertListener.report("Referrer", initProperties.toString());
            SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
            // Persists that the agreement was accepted, under "AcceptAgreement" in PrefsStore's
            // preferences.
            editor.putBoolean("AcceptAgreement", true);
            editor.apply();
            Logger.info(TAG, "Advert AcceptAgreement Done");
            acceptCallback.onSuccess(null);
            for (AnalyticsApi advert : advertInterfaceArrayList) {
                advert.acceptAgreement(context, acceptCallback);
            }
        });
    }

    @Override
    public void setFCMNotificationListener(FcmNotificationListener listener) {
        this.notificationListener = listener;
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.setFCMNotificationListener(listener);
        }
    }

    @Override
    public void initAttribution(Activity activity) {
        deprecatedInitAttribution(activity);
    }

    @Override
    public void activeAttribution(Activity activity) {
        if (null != bambooAttribution) {
            String adapterToken = bambooAttribution.getChannelToken(
                    activity,
                    AppConfig.getInstance().isLogDebug()
            );
            JsonHelper jsonHelper = new JsonHelper();
            jsonHelper.putString("stated", adapterToken);
            this.taEvent("sdk_attribution_active", jsonHelper.getJsonObject());
        }
    }

    /**
     * Only when time sync is on and the gap exceeds the configured seconds. Example: a limit of 60
     * and a 90000 ms gap exceed 60000 ms, so the SDK clock is calibrated.
     */
    public void taCalibrateTime(long time) {
        if (AppConfig.getInstance().isTimeSync()) {
            long differTime = Math.abs(System.currentTimeMillis() - time);
            if (differTime > AppConfig.getInstance().getTimeSyncSecond() * 1000) {
                Logger.debugWithTag(TAG, "time sync diff");
                if (null != mThinkingAnalytics) {
                    // The call is static, but it is made only after the SDK instance exists.
                    ThinkingAnalyticsSDK.calibrateTime(time);
                }
            }
        }
    }

    @Override
    public void setSuperProperties(JSONObject jsonObject) {
        if (null != mThinkingAnalytics) {
            // Every receiver gets its own copy of the caller's object.
            mThinkingAnalytics.setSuperProperties(copyJSONObject(jsonObject));
        }
        // Each adapter gets a separate copy, and copyJSONObject passes null on as null.
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.setSuperProperties(copyJSONObject(jsonObject));
        }
    }

    @Override
    public void init(Context context, Callback<Void> initCallback) {
        Logger.info(TAG, "INIT Version:1.0.51");
        this.appContext = context;
        // The ads_* set-once user properties need appContext, so they are set from here.
        roleSetOnce(null);
        initCallback.onSuccess(null);
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.init(context, initCallback);
        }
    }

    @Override
    public void timeEvent(String event) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.timeEvent(event);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.timeEvent(event);
        }
    }

    @Override
    public void taEvent(String event, JSONObject jsonObject) {
        // Public events always take part in the midnight replay handling.
        this.taEvent(event, jsonObject, true);
    }

    /**
     * Adapters are called by reflection, so only those that have a public
     * unsetSuperProperty(String) are affected. The others are skipped without a log entry.
     */
    public void unsetSuperProperty(String name) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.unsetSuperProperty(name);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            try {
                Method method = advert.getClass().getMethod("unsetSuperProperty", String.class);
                method.invoke(advert, name);
            } catch (Exception ignored) {
                // 部分广告实现不支持该可选能力，这里保持静默跳过。
            }
        }
    }

    /**
     * Dispatch order: rename, addiction matching, cross-day handling, forwarding to adapters,
     * attribution and user properties by event name, and last the SDK track call with a copied
     * object.
     */
    public void taEvent(String eventName, JSONObject eventProperties, boolean isCross) {
        // This renamed name is what every later step sees, adapters and SDK included.
        if (eventName.equals("af_tutorial_completion")) {
            eventName = "tutorial_completion";
        }
        boolean isAccountLogEvent = "bamboo_account_register".equals(eventName)
                || "bamboo_account_login".equals(eventName);
        // Example: with rule "level_up", field "stage", value "10", a "level_up" event with stage
        // "10" triggers BAMBOO_ADDICTION. One with stage "9" does not, and a missing stage is
        // logged.
        if (!addictionEventName.isEmpty() && eventName.equals(addictionEventName)) {
            if (addictionFieldName.isEmpty()) {
                this.advertAttribute("BAMBOO_ADDICTION", new JsonHelper(eventProperties));
            } else {
                try {
                    String addictionReportValue = eventProperties.getString(addictionFieldName);
                    if (addictionReportValue.equals(addictionFieldValue)) {
                        this.advertAttribute("BAMBOO_ADDICTION", new JsonHelper(eventProperties));
                    }
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                }
            }
        }
        if (isCross) {
            this.sendCrossEvent(eventName, eventProperties);
        }
        if (isAccountLogEvent) {
            Logger.info(TAG, "taEvent dispatch: eventName=" + eventName
                    + ", isCross=" + isCross
                    + ", advertCount=" + advertInterfaceArrayList.size()
                    + ", properties=" + eventProperties);
        }
        // Catching LinkageError as well keeps one adapter with a missing dependency from stopping
        // delivery to the rest, and from stopping the SDK track below.
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            if (isAccountLogEvent) {
                Logger.info(TAG, "taEvent forward: eventName=" + eventName
                        + ", advert=" + advert.getClass().getSimpleName());
            }
            try {
                advert.taEvent(eventName, eventProperties);
            } catch (Exception | LinkageError ex) {
                Logger.error(TAG, "广告事件分发失败: " + advert.getClass().getSimpleName());
            }
        }
        String eventServerID = "";
        String eventRoleLevel = "";
        // Role events have their server and level read with getString. Missing keys are logged and
        // left empty; here role_level only feeds the "bamboo_role_enter" user property.
        if (eventName.contains("bamboo_role_")) {
            try {
                eventServerID = eventProperties.getString("server_id");
                eventRoleLevel = eventProperties.getString("role_level");
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
        // Only non-empty cached channel values are included. Note that "cps_group" takes the value
        // of getRCpsGroup.
        JsonHelper cpsProperties = new JsonHelper();
        ChannelInfo channelInfo = CpsInfoUtil.getCachedInfo();
        if (!TextUtils.isEmpty(channelInfo.getCps())) {
            cpsProperties.putString("cps", channelInfo.getCps());
        }
        if (!TextUtils.isEmpty(channelInfo.getRCpsGroup())) {
            cpsProperties.putString("cps_group", channelInfo.getRCpsGroup());
        }
        switch (eventName) {
            case "bamboo_account_register":
                advertAttribute("REGISTER_ACCOUNT", new JsonHelper(eventProperties));
                break;
            case "bamboo_account_login":
                // A missing open_id gives an empty string, and tickRetention then counts days
                // under the key "login_day:".
                String user_id = eventProperties.optString("open_id");
                advertAttribute("ACCOUNT_LOGIN", new JsonHelper().putString("user_id", user_id));
                tickRetention(user_id);
                break;
            case "bamboo_role_create":
                // Calls lifecycleHelper.setDeviceLaunch(true) before the role's first-seen
                // properties are set.
                deviceLaunch(true);
                JsonHelper jsonHelper = new JsonHelper();
                jsonHelper.putString("user_os", "Android");
                jsonHelper.putString("server_id", eventServerID);
                jsonHelper.putString("role_id", eventProperties.optString("role_id"));
                jsonHelper.putString("role_create_time", eventProperties.optString("role_create_time"));
                this.taUserSetOnce(jsonHelper.getJsonObject());
                advertAttribute("REGISTER_ROLE", new JsonHelper(eventProperties));
                break;
            case "bamboo_role_enter": {
                JsonHelper roleExtraProperties = new JsonHelper()
                        .putString("role_level", eventRoleLevel)
                        .putString("bamboo_debug_trace", buildCpsDebugTrace())
                        .putString("channel", AppConfig.getInstance().getChannel());
                this.taUserSet(roleExtraProperties.getJsonObject());
                if (cpsProperties.isNotEmpty()) {
                    this.taUserSetOnce(cpsProperties.getJsonObject());
                }
                break;
            }
            case "bamboo_pay_success":
                advertAttribute("PURCHASE", new JsonHelper(eventProperties));
                break;
            case "retention2":
                advertAttribute("RETENTION2", new JsonHelper(eventProperties));
                break;
            // With an addiction rule named "bamboo_addiction", both the rule match above and this
            // case attribute the same event.
            case "bamboo_addiction":
                advertAttribute("BAMBOO_ADDICTION", new JsonHelper(eventProperties));
                break;
            case "ta_start_app": {
                JsonHelper startUserProperties = new JsonHelper();
                startUserProperties.putString("channel", AppConfig.getInstance().getChannel());
                startUserProperties.putString("bamboo_debug_trace", buildCpsDebugTrace());
                startUserProperties.putString("server_id", eventServerID);
                startUserProperties.putString("role_id", eventProperties.optString("role_id"));
                this.taUserSet(startUserProperties.getJsonObject());
                if (cpsProperties.isNotEmpty()) {
                    this.taUserSetOnce(cpsProperties.getJsonObject());
                }
                break;
            }
            default:
                break;
        }
        // The SDK gets its own copy. "bamboo_device_first" is sent as a TDFirstEvent instead of a
        // normal track.
        if (shouldUploadToThinkingAnalytics(eventName) && mThinkingAnalytics != null) {
            JSONObject analyticsProperties = copyJSONObject(eventProperties);
            if ("bamboo_device_first".equals(eventName)) {
                mThinkingAnalytics.track(new TDFirstEvent(eventName, analyticsProperties));
            } else {
                mThinkingAnalytics.track(eventName, analyticsProperties);
            }
        }
    }

    @Override
    public void taUserSet(JSONObject props) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_set(props);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            try {
                advert.taUserSet(props);
            } catch (Exception | LinkageError ex) {
                Logger.error(TAG, "广告用户属性上报失败: " + advert.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void taUserUnSet(String... strings) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_unset(strings);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.taUserUnSet(strings);
        }
    }

    @Override
    public void taUserSetOnce(JSONObject props) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_setOnce(props);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            try {
                advert.taUserSetOnce(props);
            } catch (Exception | LinkageError ex) {
                Logger.error(TAG, "广告一次性属性上报失败: " + advert.getClass().getSimpleName());
            }
        }
    }

    @Override
    public BBPresetProperties getBBPresetProperties() {
        BBPresetProperties properties = new BBPresetProperties();

        if (mThinkingAnalytics != null) {
            TDPresetProperties taProperties = mThinkingAnalytics.getPresetProperties();
            properties.os = taProperties.os;
            properties.os_version = taProperties.osVersion;
            properties.device_id = taProperties.deviceId;
            properties.carrier = taProperties.carrier;
            properties.network_type = taProperties.networkType;
            properties.zone_offset = taProperties.zoneOffset;
            properties.distinct_id = mThinkingAnalytics.getDistinctId();

            properties.bundle_id = taProperties.bundleId;
            properties.app_version = taProperties.appVersion;
            properties.system_language = taProperties.systemLanguage;
            properties.manufacture = taProperties.manufacture;
            properties.device_model = taProperties.deviceModel;
            properties.screen_width = taProperties.screenWidth;
            properties.screen_height = taProperties.screenHeight;
            // 1 when DeviceInfo.isSpecialCpu accepts the hardware name, else 0.
            properties.is_simulator = DeviceInfo.isSpecialCpu(DeviceInfo.getHardwareName()) ? 1 : 0;
            properties.device_level = DeviceInfo.getDeviceLevel();
            properties.device_type = taProperties.deviceType;
            properties.total_space = DeviceInfo.getStorageInfo().totalMb;
            properties.total_memory = DeviceInfo.getMemTotalMb();
            properties.refresh_rate = DeviceInfo.getMaxRefreshRate();
            properties.app_version_code = AppInfo.getVersionCode();
            properties.cpu_name = DeviceInfo.getHardwareName();
        }

        return properties;
    }

    @Override
    public String invokeFunction(String jsonString) {
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        String action = jsonHelper.getString("action");
        switch (action) {
            case "setSuperProperties":
                JsonHelper taJsonData = jsonHelper.getObject("data");
                setSuperProperties(taJsonData.getJsonObject());
                break;
            case "unsetSuperProperty":
                // This action only affects the SDK, unlike the public unsetSuperProperty, which
                // also reaches the adapters.
                String propertyName = jsonHelper.getString("data");
                if (mThinkingAnalytics != null) {
                    mThinkingAnalytics.unsetSuperProperty(propertyName);
                }
                break;
            case "clearSuperProperties":
                if (mThinkingAnalytics != null) {
                    mThinkingAnalytics.clearSuperProperties();
                }
                break;
            case "getSuperProperties":
                JSONObject superProperties = mThinkingAnalytics != null
                        ? mThinkingAnalytics.getSuperProperties()
                        : new JSONObject();
                JsonHelper resultHelper = new JsonHelper();
                resultHelper.putString("action", "getSuperProperties");
                resultHelper.putObject("data", superProperties);
                return resultHelper.toString();
        }
        return null;
    }

    @Override
    public void taDeviceSet(JSONObject props) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_set(props);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.taDeviceSet(props);
        }
    }

    @Override
    public void taUserAppend(JSONObject jsonObject) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_append(jsonObject);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.taUserAppend(jsonObject);
        }
    }

    @Override
    public void taUserUniqAppend(JSONObject props) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_uniqAppend(props);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.taUserUniqAppend(props);
        }
    }

    @Override
    public void taUserAdd(JSONObject props) {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_add(props);
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.taUserAdd(props);
        }
    }

    @Override
    public void taUserDelete() {
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.user_delete();
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            advert.taUserDelete();
        }
    }

    @Override
    public void taLogin(String openId) {
        this.tryTaLogin(openId);
    }

    @Override
    public String formatRegionTime(String microTime) {
        try {
            long timeStamp = Long.parseLong(microTime);
            Date d = new Date(timeStamp);
            if (mThinkingAnalytics != null) {
                return mThinkingAnalytics.getTimeString(d);
            }
        } catch (NumberFormatException ignored) {
            // 时间戳无效时返回空字符串
        }
        return "";
    }

    @Override
    public boolean tryTaLogin(String openId) {
        boolean result = false;
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.login(openId);
            result = true;
        } else {
            Logger.error(TAG, "tryTaLogin failed: ThinkingAnalytics is not initialized");
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            try {
                advert.taLogin(openId);
            } catch (Exception ex) {
                Logger.logUnhandled(ex);
            }
        }
        return result;
    }

    @Override
    public void taLogout() {
        unsetSuperProperty("bamboo_user_id");
        unsetSuperProperty("bamboo_open_id");
        unsetSuperProperty("bamboo_account_ctime");
        unsetSuperProperty("account_register_time");
        unsetSuperProperty("open_id");
        unsetSuperProperty("channel_open_id");
        unsetSuperProperty("login_type");
        unsetSuperProperty("bamboo_device_launch_time");
        if (null != mThinkingAnalytics) {
            mThinkingAnalytics.logout();
        }
        for (AnalyticsApi advert : advertInterfaceArrayList) {
            try {
                advert.taLogout();
            } catch (Exception | LinkageError ex) {
                Logger.error(TAG, "广告适配器登出失败: " + advert.getClass().getSimpleName());
            }
        }
    }

    /**
     * Passes the first-launch flag to lifecycleHelper. Role creation calls it with true.
     */
    private void deviceLaunch(boolean first) {
        lifecycleHelper.setDeviceLaunch(first);
    }
}
