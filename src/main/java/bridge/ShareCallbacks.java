/*
 * Passes the callback itself to the channel as the request data through SharedData. This class
 * reports to the callback only when no channel is loaded or the channel declines the key;
 * otherwise reporting is left to the channel.
 */
package bridge;

import android.app.Activity;

import callback.ChannelUpdateCallback;

/**
 * Channel app-update check (extend key "channelAppUpdate"). The channel runs its store's update
 * flow and reports failures to the callback, which it gets as the request data.
 */
public class ShareCallbacks {
    private final SharedData sharedData;

    public ShareCallbacks(SharedData sharedData) {
        this.sharedData = sharedData;
    }

    /** A channel without an update check makes the callback fail at once with code -1. */
    public void checkUpdate(Activity activity, ChannelUpdateCallback callback) {
        if (!sharedData.askChannel(activity, "channelAppUpdate", callback)) {
            callback.onError(-1, "当前渠道不支持 channelAppUpdate");
        }
    }
}
