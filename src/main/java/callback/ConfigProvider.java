/*
 * Unlike the exit and login listeners, its failure code is a String.
 */
package callback;

/**
 * Init result listener (WelneVia.setInitCallback). A failure carries the SDK's code as text.
 */
public interface ConfigProvider {
    void onSuccess();

    void onFail(String code, String msg);
}
