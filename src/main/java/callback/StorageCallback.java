/*
 * Both outcomes name the key, so one callback can tell answers for several keys apart.
 */
package callback;

/**
 * Receives a value read from the SDK's key-value storage (WelneVia.setOrderListener,
 * PreferenceStore.loadValue): the key and its value, or the key and an error message.
 */
public interface StorageCallback {
    void onSuccess(String key, String value);

    void onFail(String key, String msg);
}
