/*
 * Contract for a channel's user id, token and event reporting; DefaultChannelBridge returns empty
 * strings.
 */
package app.advert;

import android.app.Activity;

import app.cps.JsonHelper;

public interface ChannelBridge {
    String getChannelUserId(Activity activity);

    void trackEvent(String eventName, JsonHelper properties);

    String getChannelToken(Activity activity, boolean initReset);
}
