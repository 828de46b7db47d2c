/*
 * Sets up the ThinkingData analytics SDK from AppConfig and exposes two configuration flags.
 * createSdk returns null when no TA app id is configured. Otherwise it builds a config for the
 * configured server URL, switches to debug mode in dev builds, turns on install, start and end
 * auto-tracking, and applies the given super properties.
 */
package app.advert;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import app.account.AppConfig;
import app.cps.PrefsStore;
import log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ThinkingDataHelper {
    public static ThinkingAnalyticsSDK createSdk(Context context, JSONObject superProperties) {
        ThinkingAnalyticsSDK instance = null;
        String ta_app_id = AppConfig.getInstance().getTaAppId();
        if (!TextUtils.isEmpty(ta_app_id)) {
            // Any failure is logged. If it happens after sharedInstance, the partly configured
            // instance is still returned; otherwise the result is null.
            try {
                TDConfig config = TDConfig.getInstance(context, ta_app_id,
                        AppConfig.getInstance().getTaServerUrl());
                if (AppConfig.getInstance().isDev()) {
                    config.setMode(TDConfig.ModeEnum.DEBUG);
                }
                instance = ThinkingAnalyticsSDK.sharedInstance(config);
                List<ThinkingAnalyticsSDK.AutoTrackEventType> autoTrackTypes = new ArrayList<>();
                autoTrackTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                autoTrackTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                autoTrackTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                instance.enableAutoTrack(autoTrackTypes);
                instance.setSuperProperties(superProperties);
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
        return instance;
    }

    //是否开启thinksdk 归因api
    public static boolean isEnabled() {
        return AppConfig.getInstance().isApiAttribution();
    }

    //配置是否拉取完成
    public static boolean isConfigLoaded() {
        // Reads the persisted is_load_config flag, which is false when it was never written.
        return PrefsStore.getBoolean2("is_load_config", false);
    }
}
