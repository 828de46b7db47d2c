/*
 * Three outcome callbacks of one payment; each carries the game's order id, and only success gets
 * the SDK's order id.
 */
package listener;

/**
 * Payment result listener for the game (WelneVia.setPaymentListener). Success gets the SDK order
 * id, the game's order id and extra text; cancel the game's order id; failure the game's order
 * id, a message and a detail text (the error code).
 */
public interface PayCallback {
    void onSuccess(String orderId, String cpOrderId, String extra);

    void onCancel(String cpOrderId);

    void onFail(String cpOrderId, String msg, String detail);
}
