/*
 * Has no success method; only failures come back through it.
 */
package callback;

/**
 * Reports a failed channel app-update check (extend key "channelAppUpdate").
 */
public interface ChannelUpdateCallback {
    void onError(int code, String msg);
}
