/*
 * Records every analytics event handed to any instance, as "event properties", in the shared
 * static events list so that tests can inspect what was forwarded.
 */
package com.welnevia.advert.taptap;

import app.advert.BaseAnalyticsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Test stand-in for the optional TapTap advert module, which Advert loads by this name: it keeps
 * the events it is handed.
 */
public class TapTapAdvert extends BaseAnalyticsAdapter {

    /** "event properties" of every event handed to any instance, oldest first. */
    public static final List<String> events = new ArrayList<>();

    @Override
    public void taEvent(String event, JSONObject properties) {
        events.add(event + " " + properties);
    }
}
