package transport;

/**
 * Receives the messages that the host sends over a {@link CloudTransport}.
 */
public interface ClientListener {

    /** One message from the host, as JSON text. */
    void onMessage(String message);
}
