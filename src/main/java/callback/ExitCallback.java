/*
 * Failure here carries an int code, unlike the init and logout listeners.
 */
package callback;

/**
 * Exit result listener (WelneVia.setInitListener, despite the setter's name).
 */
public interface ExitCallback {
    void onSuccess();

    void onFail(int code, String msg);
}
