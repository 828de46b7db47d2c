/*
 * Success passes the flag and all four insets in one call, ordered top, bottom, left, right;
 * failure gives a text code.
 */
package callback;

/**
 * Result of the notch (display cutout) query (WelneVia.setNotchListener): whether the screen has
 * a notch, and the insets in pixels.
 */
public interface NotchCallback {
    void onSuccess(boolean hasNotch, int top, int bottom, int left, int right);

    void onFail(String code, String msg);
}
