/*
 * No-op implementation of AnalyticsApi. Every method has an empty body or returns a fixed value,
 * so adapters such as AdjustAdapter and AppsFlyerAdapter override only the calls their SDK handles
 * and ignore the rest.
 */
package app.advert;

import android.app.Activity;
import android.content.Context;

import com.welnevia.AnalyticsApi;
import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

import callback.ApplicationCallback;
import callback.Callback;
import callback.FcmNotificationListener;

/**
 * Public and concrete, so it can also serve directly as an adapter that ignores every call.
 */
public class BaseAnalyticsAdapter implements AnalyticsApi {
    @Override
    public void init(Context context, Callback<Void> callback) {

    }

    @Override
    public void acceptAgreement(Activity activity, Callback<Void> callback) {

    }

    /**
     * The device and user property calls below have no effect.
     */
    @Override
    public void taDeviceSet(JSONObject superProperties) {

    }

    @Override
    public void taUserUniqAppend(JSONObject jsonObj) {

    }

    @Override
    public void taUserAppend(JSONObject jsonObj) {

    }

    @Override
    public void taUserSet(JSONObject jsonObj) {

    }

    @Override
    public void taUserDelete() {

    }

    @Override
    public void taUserSetOnce(JSONObject jsonObj) {

    }

    @Override
    public void taUserAdd(JSONObject jsonObj) {

    }

    @Override
    public void setFCMNotificationListener(FcmNotificationListener fcmListener) {

    }

    @Override
    public void taUserUnSet(String... propertyNames) {

    }

    /**
     * Returns an empty string instead of a formatted time.
     */
    @Override
    public String formatRegionTime(String regionName) {
        return "";
    }

    @Override
    public void taLogout() {

    }

    @Override
    public void taLogin(String loginId) {

    }

    @Override
    public void timeEvent(String eventName) {

    }

    @Override
    public void setSuperProperties(JSONObject superProperties) {

    }

    /**
     * Returns an empty string for any input.
     */
    @Override
    public String invokeFunction(String json) {
        return "";
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean tryTaLogin(String taAccountid) {

        return false;
    }

    @Override
    public void attachBaseContext(Context baseContext) {

    }

    @Override
    public void applicationCreate(Context context, ApplicationCallback callback) {

    }

    @Override
    public void taEvent(String event, JSONObject properties) {

    }


    @Override
    public void initAttribution(Activity activity) {

    }

    @Override
    public void activeAttribution(Activity activity) {
    }

    /**
     * Returns null, so callers must handle a missing preset-properties object.
     */
    @Override
    public BBPresetProperties getBBPresetProperties() {
        return null;
    }
}
