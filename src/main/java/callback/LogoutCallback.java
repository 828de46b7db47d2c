/*
 * Success carries no data; only failure reports a code and a message.
 */
package callback;

/**
 * Logout result listener (WelneVia.setLogoutListener). A failure carries the SDK's code as text.
 */
public interface LogoutCallback {
    void onSuccess();

    void onFail(String code, String msg);
}
