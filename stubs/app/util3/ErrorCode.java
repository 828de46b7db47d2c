/*
 * Stand-in for a helper of the carrier one-key login SDK (its rapid-auth internals, package
 * app.util3 in this project), a vendor AAR that is not served by any Maven repository. Written
 * from the calls in app.util3 only.
 */
package app.util3;

/**
 * Failure codes handed to LoginAuthCallbacks.getTokenFailed: an outer code and message for the
 * game, an inner code and message naming the cause.
 */
public enum ErrorCode {
    /** No token before the request's time limit; TimeoutScheduler appends the limit in ms. */
    TIME_OUT_CODE(1023, "get token timeout", "-1", "request timed out, limit ms: ");

    private final int code;
    private final String message;
    private final String innerCode;
    private final String innerMessage;

    ErrorCode(int code, String message, String innerCode, String innerMessage) {
        this.code = code;
        this.message = message;
        this.innerCode = innerCode;
        this.innerMessage = innerMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getInnerCode() {
        return innerCode;
    }

    public String getInnerMessage() {
        return innerMessage;
    }
}
