/*
 * Mutable pair of status code and body; both fields are public and non-final, so an interceptor
 * can rewrite either before the response reaches its caller.
 */
package http;

/**
 * Status code and body of one HTTP exchange, as passed through the network interceptors. On a
 * transport failure the code is one of the {@link HttpClient} error codes and the body is the
 * error message.
 */
public class HttpResponse {

    public int code;

    public String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
