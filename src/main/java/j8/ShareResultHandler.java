/*
 * Callbacks for the outcome of a share, keyed by platform name, with a code on success and on
 * error.
 */
package j8;

/**
 * Results of a share, as ShareDelegateActivity hands them back.
 */
public interface ShareResultHandler {
    void onSuccess(String platform, int code);

    void onError(String platform, int code, String message);

    void onCancel(String platform);
}
