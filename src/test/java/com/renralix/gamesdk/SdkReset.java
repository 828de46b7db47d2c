/*
 * Clears the SDK's static singletons and its static callback by reflection before a test, after
 * giving late answers from the previous test time to land.
 */
package com.renralix.gamesdk;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static state between tests in one sandbox: tests start from fresh SDK
 * singletons (GameSDKImpl, SdkManager with its activity tracker), as a newly loaded game would.
 */
public final class SdkReset {
    private SdkReset() {
    }

    public static void freshSdk() throws Exception {
        // Answers to the previous test's requests may still arrive: let them land on the old SDK.
        Thread.sleep(300);
        // The idle runs those answers' posted main-thread work before the singletons are cleared.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Field instance = GameSDKImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Set directly, without reflection, so a callback from an earlier init cannot receive this
        // test's events.
        GameSDKImpl.sdkCallback = null;
        Field manager = app.account.SdkManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
    }
}
