/*
 * Implements ChannelBridge with fixed user-id and token answers. It records each tracked event as
 * its name followed by its money property, or 0 when that property is absent, in a static tracked
 * list shared by all instances, oldest first, for tests to read.
 */
package com.welnevia.tencent;

import android.app.Activity;

import app.advert.ChannelBridge;
import app.cps.JsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the optional Tencent attribution module, which Advert loads by this name for
 * the "gdt" advert channel: it keeps what it is asked to track.
 */
public class TencentAttribution implements ChannelBridge {

    /** "EVENT money" of every tracked event, oldest first. */
    public static final List<String> tracked = new ArrayList<>();

    @Override
    public String getChannelUserId(Activity activity) {
        return "gdt_user";
    }

    @Override
    public void trackEvent(String eventName, JsonHelper properties) {
        tracked.add(eventName + " " + properties.getInt("money", 0));
    }

    @Override
    public String getChannelToken(Activity activity, boolean initReset) {
        return "gdt_token";
    }
}
