/*
 * Immutable pair of an error code and a user-facing message, fixed at construction and only read
 * afterwards.
 */
package model;

/**
 * Why a payment did not go through: a numeric code (e.g. 80 not logged in, 101 not verified) and
 * the message shown to the user.
 */
public class PayError {

    private final int code;
    private final String message;

    /**
     * Neither value is checked; message may be null.
     */
    public PayError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
