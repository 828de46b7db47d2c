package app.account;

/**
 * Result of a game share (ShareContent). Exactly one of the three methods is expected per share.
 */
public interface ShareCallback {
    /**
     * The share went through.
     */
    void onSuccess();

    /**
     * The user cancelled the share.
     */
    void onCancel();

    /**
     * The share failed; message may be null.
     */
    void onFail(int code, String message);
}
