/*
 * Stand-in for the ThinkingData analytics SDK (cn.thinkingdata.analytics), which is not served by
 * Maven Central. Written from the calls in this project only. Nothing is sent anywhere: see
 * ThinkingAnalyticsSDK, which records what is tracked.
 */
package cn.thinkingdata.analytics;

import android.content.Context;

/**
 * Settings of one ThinkingData project: the app id, the receiving server and the upload mode.
 */
public class TDConfig {

    /** Upload mode. DEBUG is what dev builds ask for; NORMAL is the default. */
    public enum ModeEnum {
        NORMAL,
        DEBUG
    }

    private final Context context;
    private final String appId;
    private final String serverUrl;
    /**
     * The mode is only stored here and nothing in this stub acts on it, whereas in the real SDK
     * DEBUG mode changes how events are sent.
     */
    private volatile ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * A config for appId; the application context is kept, not the given one.
     */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        Context appContext = context.getApplicationContext();
        return new TDConfig(appContext != null ? appContext : context, appId, serverUrl);
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    public ModeEnum getMode() {
        return mode;
    }

    Context getContext() {
        return context;
    }

    String getAppId() {
        return appId;
    }

    String getServerUrl() {
        return serverUrl;
    }
}
