/*
 * Creates SDK implementations by reflection from class names. Each method logs any failure and
 * returns null.
 */
package app.sdk;

import android.text.TextUtils;

import com.welnevia.AnalyticsApi;
import com.welnevia.BambooChannelBase;
import com.welnevia.advert.Advert;

import log.Logger;

/**
 * 工厂类
 * 负责根据渠道创建对应的SDK实例
 * 支持多渠道SDK的动态加载
 */
public final class SdkFactory {

    public static BambooChannelBase loadChannelSdk(String channel) {
        if (TextUtils.isEmpty(channel)) {
            Logger.error("Helper", "sdk_channel is empty  Check the app config.json file");
            return null;
        }

        // The channel becomes a package segment. For example, "abc" loads
        // com.welnevia.abc.ChannelSDK.
        String sdkStr = "com.welnevia." + channel + ".ChannelSDK";

        BambooChannelBase sdk = null;
        try {
            // The class must have a public no-argument constructor and extend BambooChannelBase. A
            // missing class or a failed cast is caught, and null is returned.
            sdk = (BambooChannelBase) Class.forName(sdkStr).newInstance();
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        return sdk;
    }

    public static AnalyticsApi loadAdvert() {
        AnalyticsApi advertSDK = null;
        try {
            String advertSDKStr = Advert.SP_NAME;
            // Any instantiation failure or cast failure is logged, and null is returned.
            advertSDK = (AnalyticsApi) Advert.class.newInstance();
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }

        return advertSDK;
    }
}
