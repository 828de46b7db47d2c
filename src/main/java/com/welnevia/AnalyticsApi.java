/*
 * Declares the contract an analytics backend fulfils: hooks tied to the Android application and
 * activity lifecycle, event tracking with JSON properties, login and user or device property
 * updates, attribution, agreement acceptance, and helpers for push listeners, region time
 * formatting and preset properties.
 */
package com.welnevia;

import android.app.Activity;
import android.content.Context;

import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

import callback.ApplicationCallback;
import callback.Callback;
import callback.FcmNotificationListener;

public interface AnalyticsApi {

    void init(Context context, Callback<Void> listener);

    /**
     * Calls taLogin and then returns true whenever it returns normally, because taLogin itself
     * reports nothing; an implementation that can tell success from failure can override this to
     * return its own result.
     */
    default boolean tryTaLogin(String accountId) {
        taLogin(accountId);
        return true;
    }

    String invokeFunction(String functionName);

    void applicationCreate(Context context, ApplicationCallback callback);

    void attachBaseContext(Context context);

    void activeAttribution(Activity activity);

    void taEvent(String event, JSONObject properties);

    void timeEvent(String event);

    // 9个功能API

    void taLogin(String accountID);

    void taLogout();

    void taUserSet(JSONObject properties);

    void taUserUnSet(String... properties);

    void taUserSetOnce(JSONObject properties);

    void taUserDelete();

    void taUserAdd(JSONObject properties);

    void taUserAppend(JSONObject properties);

    void taUserUniqAppend(JSONObject properties);

    void acceptAgreement(Activity activity, Callback<Void> listener);

    void setSuperProperties(JSONObject properties);

    void taDeviceSet(JSONObject properties);

    void setFCMNotificationListener(FcmNotificationListener listener);

    String formatRegionTime(String originTime);

    BBPresetProperties getBBPresetProperties();

    void initAttribution(Activity activity);
}
