/*
 * Success and failure callback of one request; only onFail is abstract, and the two default
 * success methods chain so an implementer overrides just one of them.
 */
package http;

/**
 * Result of one HTTP request: the response body on success, or a code and a message on failure.
 * Asynchronous requests call it on the main thread.
 */
public interface ResponseCallback {

    /**
     * Called with the response body. By default it hands the body to {@link #onResponse}, so an
     * implementation may override either of the two.
     */
    default void onSuccess(String body) {
        // An override of onSuccess skips this call; overriding neither drops the body without
        // notice.
        onResponse(body);
    }

    /**
     * Second name of the success callback, for implementations that override this one instead of
     * {@link #onSuccess}.
     */
    default void onResponse(String body) {
    }

    /**
     * Called with the HTTP status and body of a non-2xx answer, or with one of the
     * {@link HttpClient} error codes (4001 to 4005) when no answer came.
     */
    void onFail(int code, String msg);
}
