/*
 * Checks that init marks the SDK initialized, and that a second init neither replaces the first
 * event callback nor runs again. A tracked event must reach only the callback passed to the first
 * init, told apart by the first: and second: prefixes.
 */
package com.renralix.gamesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenralixSdkInitTest {

    @Test
    public void initSetsTheSdkInitializedAndASecondInitDoesNothing() throws Exception {
        SdkReset.freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();

        // Starts from a reset SDK, so the flag is false before init.
        assertFalse(GameSDKImpl.get().isInitialized());
        RenralixSdk.init(activity, "test_channel", (type, result) -> events.add("first:" + type));
        assertTrue(GameSDKImpl.get().isInitialized());

        RenralixSdk.init(activity, "test_channel", (type, result) -> events.add("second:" + type));
        GameSDKImpl.trackEvent("renralix_test_event", null);
        assertTrue(events.contains("first:renralix_test_event"));
        assertFalse(events.contains("second:renralix_test_event"));
    }
}
