/*
 * Connects process start-up to the SDK. attachBaseContext loads the app config, picks up the
 * channel's optional ApplicationListener by reflection, and hands the base context to the
 * analytics SDK and to that listener. onCreate initializes SdkManager, starts the analytics SDK
 * with a sink that routes its start-up reports into WelneVia as extend data, and then tells the
 * listeners. Configuration changes only go to the listeners. The listener list is filled once,
 * before any callback walks it.
 */
package com.welnevia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import app.account.AppConfig;
import app.account.SdkManager;
import log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's Application: the game's manifest names it, or a subclass of it. It reads the app
 * config, starts activity tracking, runs the channel's application hooks and hands the analytics
 * SDK attachBaseContext and applicationCreate, which it needs before any other call.
 * <p>
 * What the analytics SDK reports at start ("Referrer", "DeepLink") is sent as extend data under
 * that name; WelneVia keeps it, so a game that registers later gets it with refresh_extent_data.
 */
public class BambooApplication extends Application {
    private static final String TAG = "BambooApplication";

    /** Set once attachBaseContext ran; SDK init logs an error while it is still false. */
    public static volatile boolean attached;

    private final List<ApplicationListener> listeners = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attached = true;
        // The config has to be loaded before loadChannelListener, because the channel name is read
        // from it.
        AppConfig.getInstance().init(base);
        // The hooks are loaded before the loop below, so they get attachBaseContext as well as
        // every later callback.
        loadChannelListener(AppConfig.getInstance().getSdkChannel());
        AnalyticsApi analytics = BambooAnalytics.get().getAnalyticsSdk();
        if (analytics != null) {
            analytics.attachBaseContext(base);
        }
        for (ApplicationListener listener : listeners) {
            listener.onApplicationAttachBaseContext(this, base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkManager.getInstance().initApplication(this);
        AnalyticsApi analytics = BambooAnalytics.get().getAnalyticsSdk();
        if (analytics != null) {
            // Each (type, json) report goes through sendExtendData, which keeps it per type so
            // that a listener registered later can have it sent again.
            analytics.applicationCreate(this,
                    (type, json) -> WelneVia.getInstance().sendExtendData(type, json));
        }
        for (ApplicationListener listener : listeners) {
            listener.onApplicationCreate(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ApplicationListener listener : listeners) {
            listener.onApplicationConfigurationChanged(newConfig);
        }
    }

    /**
     * A channel's hooks are com.welnevia.&lt;sdk_channel&gt;.ImplementApplication, beside its
     * ChannelSDK (see SdkFactory). A channel without that class has no hooks.
     */
    private void loadChannelListener(String channel) {
        if (channel == null || channel.isEmpty()) {
            return;
        }
        try {
            Class<?> type = Class.forName("com.welnevia." + channel + ".ImplementApplication");
            // If the class exists but is not an ApplicationListener, or its constructor throws,
            // the generic catch logs it and no hooks are added.
            listeners.add((ApplicationListener) type.newInstance());
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, "no application hooks for channel " + channel);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }
}
