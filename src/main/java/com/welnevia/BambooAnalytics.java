/*
 * A lazily created singleton that resolves the analytics implementation once, in its constructor,
 * and forwards each call to it. The field is final and the instance is created once, so a failed
 * load stays null for the life of the process. Most methods check isMissing, which logs the
 * dropped call and returns. init and acceptAgreement report onFail(-1) to their callback instead.
 * logEventMulti parses a JSON batch and sends each entry through taEvent.
 */
package com.welnevia;

import android.app.Activity;
import android.text.TextUtils;

import app.sdk.SdkFactory;
import log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.Callback;

/**
 * Analytics facade used by the bridges and the channel code. Every call goes to the AnalyticsApi
 * implementation (Advert, loaded by SdkFactory), which fans it out to ThinkingAnalytics and the
 * advert adapters. If Advert cannot be loaded, calls are logged and dropped, and callbacks get
 * onFail.
 */
public class BambooAnalytics {

    private static final String TAG = "BambooAnalytics";

    /**
     * volatile makes a fully constructed instance visible to other threads that read it without
     * taking the lock.
     */
    private static volatile BambooAnalytics instance;

    private final AnalyticsApi analyticsSdk;

    private BambooAnalytics() {
        // loadAdvert may return null, and that null is kept for good.
        analyticsSdk = SdkFactory.loadAdvert();
        if (analyticsSdk == null) {
            Logger.error(TAG, "analytics sdk could not be loaded");
        }
    }

    /** Looked up by reflection (CrashReporter), so it must stay public. */
    public static BambooAnalytics get() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // makes two racing threads create only one instance.
        if (instance == null) {
            synchronized (BambooAnalytics.class) {
                if (instance == null) {
                    instance = new BambooAnalytics();
                }
            }
        }
        return instance;
    }

    /**
     * The AnalyticsApi instance behind this facade, or null when it could not be loaded. The
     * Application must hand it attachBaseContext and applicationCreate before other calls.
     */
    public AnalyticsApi getAnalyticsSdk() {
        return analyticsSdk;
    }

    public void init(Activity activity, Callback<Void> callback) {
        if (analyticsSdk == null) {
            // The failure is reported on the calling thread, before init returns.
            callback.onFail(-1, "analytics sdk not loaded");
            return;
        }
        analyticsSdk.init(activity, callback);
    }

    public void acceptAgreement(Activity activity, Callback<Void> callback) {
        if (analyticsSdk == null) {
            callback.onFail(-1, "analytics sdk not loaded");
            return;
        }
        analyticsSdk.acceptAgreement(activity, callback);
    }

    /** Looked up by reflection (CrashReporter), so it must stay public with this signature. */
    public void taEvent(String event, JSONObject properties) {
        if (isMissing("taEvent " + event)) {
            return;
        }
        analyticsSdk.taEvent(event, properties);
    }

    public void timeEvent(String event) {
        if (isMissing("timeEvent " + event)) {
            return;
        }
        analyticsSdk.timeEvent(event);
    }

    public void setSuperProperties(JSONObject properties) {
        if (isMissing("setSuperProperties")) {
            return;
        }
        analyticsSdk.setSuperProperties(properties);
    }

    public void userSet(JSONObject properties) {
        if (isMissing("userSet")) {
            return;
        }
        // Same forward as taUserSet, but the caller gets no result.
        analyticsSdk.taUserSet(properties);
    }

    /**
     * Same as userSet, but tells whether the properties were handed to the analytics SDK: false
     * when it is not loaded.
     */
    public boolean taUserSet(JSONObject properties) {
        if (isMissing("taUserSet")) {
            return false;
        }
        analyticsSdk.taUserSet(properties);
        return true;
    }

    public void userSetOnce(JSONObject properties) {
        if (isMissing("userSetOnce")) {
            return;
        }
        analyticsSdk.taUserSetOnce(properties);
    }

    public void userAdd(JSONObject properties) {
        if (isMissing("userAdd")) {
            return;
        }
        analyticsSdk.taUserAdd(properties);
    }

    public void userAppend(JSONObject properties) {
        if (isMissing("userAppend")) {
            return;
        }
        analyticsSdk.taUserAppend(properties);
    }

    public void userUniqAppend(JSONObject properties) {
        if (isMissing("userUniqAppend")) {
            return;
        }
        analyticsSdk.taUserUniqAppend(properties);
    }

    public void userDelete() {
        if (isMissing("userDelete")) {
            return;
        }
        analyticsSdk.taUserDelete();
    }

    public void userUnSet(String property) {
        if (isMissing("userUnSet " + property)) {
            return;
        }
        analyticsSdk.taUserUnSet(property);
    }

    /**
     * Logs in the analytics account. The login is run through the binding-info sync, so the
     * binding info of the current Bamboo user is written under this account once it succeeds.
     */
    public void login(final String accountId) {
        if (isMissing("login")) {
            return;
        }
        // tryTaLogin runs only when runWithBindingSync invokes the lambda, so that method decides
        // when the login happens.
        WelneVia.getInstance().getBindingInfoSync()
                .runWithBindingSync(accountId, () -> analyticsSdk.tryTaLogin(accountId));
    }

    /** Runs an analytics function described by JSON ({"action":…,"data":…}); null without a result. */
    public String invokeFunction(String json) {
        if (isMissing("invokeFunction")) {
            return null;
        }
        return analyticsSdk.invokeFunction(json);
    }

    /** Preset device/app properties as a JSON string, or null when the SDK is not loaded. */
    public String getPresetJson() {
        if (isMissing("getPresetJson")) {
            return null;
        }
        // getBBPresetProperties is called fresh on each request and its jsonString is returned.
        return analyticsSdk.getBBPresetProperties().jsonString();
    }

    /**
     * Tracks several events given as one JSON string: an array of objects (or a single object),
     * each with "event_name" and "properties" (an object or a JSON string). Entries without a
     * name are skipped.
     */
    public void logEventMulti(Activity activity, String json) {
        // Null or empty input does nothing; whitespace-only input passes this check, trims to ""
        // and fails to parse, which is then logged.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            String trimmed = json.trim();
            // A leading bracket after trimming decides between an array and a single object.
            if (trimmed.startsWith("[")) {
                JSONArray events = new JSONArray(trimmed);
                for (int i = 0; i < events.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, so those entries
                    // are skipped without a log line.
                    JSONObject event = events.optJSONObject(i);
                    if (event != null) {
                        logEvent(event);
                    }
                }
            } else {
                logEvent(new JSONObject(trimmed));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "logEventMulti: invalid json " + e.getMessage());
        }
    }

    private void logEvent(JSONObject event) throws JSONException {
        // A missing event_name gives the empty default, so the entry is skipped with a warning.
        String name = event.optString("event_name", "");
        if (name.isEmpty()) {
            Logger.warn(TAG, "logEventMulti: event without event_name skipped");
            return;
        }
        Object value = event.opt("properties");
        JSONObject properties;
        // An object is passed on as it is, a non-empty string is parsed as JSON, and anything else
        // (absent, empty string, array or number) becomes an empty object.
        if (value instanceof JSONObject) {
            properties = (JSONObject) value;
        } else if (value instanceof String && !((String) value).isEmpty()) {
            properties = new JSONObject((String) value);
        } else {
            properties = new JSONObject();
        }
        // Going through taEvent means each named entry is checked by isMissing on its own, so
        // without an implementation every entry logs its own dropped line.
        taEvent(name, properties);
    }

    /**
     * Logs the call's label with the drop, so each ignored call leaves one error line.
     */
    private boolean isMissing(String call) {
        if (analyticsSdk == null) {
            Logger.error(TAG, call + " dropped: analytics sdk not loaded");
            return true;
        }
        return false;
    }
}
