/*
 * Success carries nothing; failure gives a text code and a message.
 */
package callback;

/**
 * Result of opening an SDK page or an external URL (WelneVia.setPluginListener).
 */
public interface OpenPageCallback {
    void onSuccess();

    void onFail(String code, String msg);
}
