/*
 * Gives CloudTransport an implementation whose channel never opens: init only logs a warning,
 * setListener keeps nothing, and send logs an error and reports failure. A caller seeing false
 * must treat the message as dropped, because nothing here queues or retries it.
 */
package microplatform;

import android.app.Activity;

import log.Logger;
import transport.ClientListener;
import transport.CloudTransport;

/**
 * Transport over the Kapai cmc library's message channel ({@code com.kapai.cmclib.MsgManager}), which
 * MicroGameManager picks when that class is on the class path. That library is not part of this
 * build and nothing in it is called yet, so the channel stays closed: {@link #send(String)}
 * returns false and no host message arrives.
 */
public class KapaiPlatform implements CloudTransport {
    private static final String TAG = "KapaiPlatform";

    @Override
    public void init(Activity activity) {
        // Logged on every init call, as no state records that init already ran.
        Logger.warn(TAG, "com.kapai.cmclib.MsgManager is not wired in this build; host messages are unavailable");
    }

    /** No message arrives on a closed channel, so the listener is never called. */
    @Override
    public void setListener(ClientListener listener) {
    }

    @Override
    public boolean send(String message) {
        Logger.error(TAG, "channel unavailable, message not sent");
        return false;
    }
}
