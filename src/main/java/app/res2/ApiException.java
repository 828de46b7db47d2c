package app.res2;

/**
 * A failed SDK request as an exception: the error code and message the SDK reported (thrown by the
 * coroutine API, e.g. a failed login).
 */
public class ApiException extends Exception {

    private final int code;
    private final String msg;

    public ApiException(int code, String msg) {
        super("code=" + code + ", msg=" + msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
