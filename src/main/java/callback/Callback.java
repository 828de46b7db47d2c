/*
 * Generic over the result type; every failure, whatever T is, gives an int code and a message.
 */
package callback;

/**
 * Result of one SDK call that yields a value: the SKU query (a JSON list), the agreement
 * (Void, null on success), analytics init and the HTTP helpers of the advert and channel code.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
