package transport;

import android.app.Activity;

/**
 * Message channel between this app and the micro-game or cloud-game host. Messages are JSON text;
 * what arrives from the host goes to the listener.
 */
public interface CloudTransport {

    /** Opens the channel; called once, before the first send. */
    void init(Activity activity);

    /** Receives the messages that arrive from the host; null stops delivery. */
    void setListener(ClientListener listener);

    /**
     * Sends one message to the host.
     *
     * @return false when the message could not be handed to the channel
     */
    boolean send(String message);
}
