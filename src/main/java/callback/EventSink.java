/*
 * Both methods take the key first, so one sink can serve every extend key and dispatch on it.
 */
package callback;

/**
 * Receives extend data (WelneVia.setExtendsListener): the extend key (module name) and its data,
 * usually JSON text; failures carry the key and a message.
 */
public interface EventSink {
    void onSuccess(String modName, String data);

    void onFail(String modName, String msg);
}
