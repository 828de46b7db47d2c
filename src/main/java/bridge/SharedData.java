/*
 * Looks up the channel from the BambooCore singleton on every call, so a channel loaded or
 * replaced later is picked up without any caching here.
 */
package bridge;

import android.app.Activity;

import com.welnevia.BambooChannelBase;
import com.welnevia.BambooCore;

/**
 * What the channel-update check and the review request share: the loaded channel, asked the way
 * the other channel-handled extend keys are, through
 * {@code invoke(activity, "ACTION_GET_EXTEND", key, data)}. A channel that handles the key
 * answers {@link Boolean#TRUE}.
 */
public class SharedData {

    /**
     * Asks the channel to handle an extend key.
     *
     * @return true when the channel took the request; false when no channel is loaded or the
     *         channel does not handle the key
     */
    public boolean askChannel(Activity activity, String key, Object data) {
        BambooChannelBase channel = BambooCore.getInstance().bridge;
        if (channel == null) {
            return false;
        }
        // Only an answer equal to Boolean.TRUE counts as handled; false, null or any other object
        // all read as not handled.
        return Boolean.TRUE.equals(channel.invoke(activity, "ACTION_GET_EXTEND", key, data));
    }
}
