/*
 * Takes no arguments; the call itself is the only signal.
 */
package callback;

/**
 * Told when the back key was pressed in the game (WelneVia.setDeviceListener).
 */
public interface BackDownCallback {
    void onSuccess();
}
