/*
 * Tokens and taps arrive through separate methods; a tap's data map has string keys and untyped
 * values.
 */
package callback;

import java.util.Map;

/**
 * Notification events for the game (WelneVia.setNotifyListener): the push token, and a tap on a
 * local notification or push message with its id and data.
 */
public interface NotificationCallback {
    void onToken(String token);

    void onClick(String notifyId, Map<String, Object> data);
}
