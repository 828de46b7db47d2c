/*
 * Turns a RequestBuilder into one HttpURLConnection exchange. perform builds the URL and body from
 * the parameters and lets the global hooks, then the request's own hooks, add headers and rewrite
 * the body and the response; it also maps exceptions to the ERROR_ codes. deliver then routes the
 * outcome to the ResponseCallback. A 2xx answer whose JSON carries a non-zero code goes to onFail,
 * any other 2xx goes to onSuccess with the raw body, and other statuses or exceptions go to
 * onFail. Asynchronous requests share one cached pool of daemon threads and post their callback to
 * the main thread through one Handler.
 */
package http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

import net.fendalix.NetworkErrorReporter;
import net.fendalix.NetworkInterceptor;
import net.fendalix.SignatureInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP client, on HttpURLConnection. Requests are built with {@link RequestBuilder}
 * (see {@link HttpRequests} for the factories) and run on a shared background executor; their
 * results reach the {@link ResponseCallback} on the main thread.
 */
public class HttpClient {

    /** Network error without a more specific cause. */
    public static final int ERROR_NETWORK = 4001;
    /** The server could not be reached (connection refused, unknown host). */
    public static final int ERROR_CONNECT = 4002;
    /** The answer could not be parsed. */
    public static final int ERROR_PARSE = 4003;
    /** Connect or read timed out. */
    public static final int ERROR_TIMEOUT = 4004;
    /** The URL is not a valid http(s) URL. */
    public static final int ERROR_URL = 4005;

    private static final String TAG = "HttpClient";
    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Sent only for a POST that has no Content-Type header of its own, in any letter case.
     */
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * A cached pool creates threads on demand and reuses idle ones, so parallel requests never
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "sdk-http-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Used by deliver to run the callbacks of asynchronous requests on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hooks run for every request: request signing, then reporting of failed answers.
     */
    private static final List<NetworkInterceptor> interceptors = Arrays.asList(
            SignatureInterceptor.getInstance(), new NetworkErrorReporter());

    /**
     * The background executor that asynchronous requests run on. Callers may also run their own
     * work on it, such as a synchronous request.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * One request: URL, method, parameters, headers, body and callback. Parameters go into the
     * URL query of a GET and into the form body of a POST; when a body is set explicitly they go
     * into the URL query instead.
     */
    public static class RequestBuilder {

        private final String url;
        private boolean post;
        /**
         * Null means none; appendQuery skips null and empty alike.
         */
        private String commonParams;
        /**
         * LinkedHashMap keeps insertion order, so the encoded parameters follow the order of the
         * add calls; replacing a key keeps its first position.
         */
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Null means the form string is the body; any set value, even an empty one, sends the
         * parameters in the query instead.
         */
        private byte[] body;
        private final List<NetworkInterceptor> requestInterceptors = new ArrayList<>();
        private ResponseCallback callback;

        /**
         * post is only the starting value: body and post can still switch it to true, but nothing
         * switches it back.
         */
        RequestBuilder(String url, boolean post) {
            this.url = url;
            this.post = post;
        }

        /**
         * Sets the already encoded query string (such as the SDK common parameters) appended to
         * the URL. Null or empty sets none.
         */
        public RequestBuilder setCommonParams(String query) {
            this.commonParams = query;
            return this;
        }

        /**
         * Adds a parameter; the value is sent as its string form, null as "". A later value for
         * the same key replaces the earlier one.
         */
        public RequestBuilder addParam(String key, Object value) {
            // addParam("n", 5) stores "5"; a later addParam("n", null) replaces it with "" and
            // still sends n=.
            params.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        /**
         * Adds a parameter only when its value is not null and not an empty string.
         */
        public RequestBuilder addOptionalParam(String key, Object value) {
            // A value of 0 or false is still added, as "0" or "false"; only null and "" are
            // skipped.
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                params.put(key, String.valueOf(value));
            }
            return this;
        }

        public RequestBuilder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Sends these bytes as the body, which makes the request a POST. Without a Content-Type
         * header the body is sent as a form.
         */
        public RequestBuilder body(byte[] data) {
            this.body = data;
            this.post = true;
            return this;
        }

        /**
         * Sends the string, UTF-8 encoded, as the body (see {@link #body(byte[])}).
         */
        public RequestBuilder body(String data) {
            // A null string still sends an empty body and still makes the request a POST.
            return body(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
        }

        /** Makes the request a POST. */
        public RequestBuilder post() {
            this.post = true;
            return this;
        }

        /**
         * Adds a hook for this request only; it runs after the client's own hooks.
         */
        public RequestBuilder addInterceptor(NetworkInterceptor interceptor) {
            requestInterceptors.add(interceptor);
            return this;
        }

        /** A null callback drops the result. */
        public RequestBuilder setCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Runs the request on the background executor and calls the callback on the main thread.
         */
        public void execute() {
            execute(true);
        }

        /**
         * With async false the request runs on the calling thread, which must not be the main
         * thread, and the callback is called on that thread before this returns.
         */
        public void execute(boolean async) {
            if (!async) {
                deliver(perform(), false);
                return;
            }
            // The whole perform-and-deliver pair runs on a pool thread; only the callback moves to
            // the main thread.
            executor.execute(() -> deliver(perform(), true));
        }

        private void deliver(Result result, boolean onMainThread) {
            // With no callback the result is dropped, though the request has still been sent and
            // its hooks have run.
            if (callback == null) {
                return;
            }
            // The posted call uses this copy, so a setCallback made after this point does not
            // redirect the result.
            ResponseCallback cb = callback;
            // Only successful (2xx) bodies are checked for a refusal; failed answers keep their
            // HTTP status or error code.
            JSONObject refusal = result.success ? refusalOf(result.response.body) : null;
            // A 200 body {"code":1201,"message":"m"} calls onFail(1201, "m"). A 200 body
            // {"code":0} or plain text calls onSuccess with the body. A 404 calls onFail(404,
            // body).
            Runnable call = refusal != null
                    ? () -> cb.onFail(refusal.optInt("code"), refusal.optString("message"))
                    : result.success
                    ? () -> cb.onSuccess(result.response.body)
                    : () -> cb.onFail(result.response.code, result.response.body);
            if (onMainThread) {
                mainHandler.post(call);
            } else {
                call.run();
            }
        }

        /**
         * A server answer whose envelope carries a non-zero code is a refusal: its code and message
         * go to onFail, as the callers expect (e.g. 1201 on phone login).
         */
        private static JSONObject refusalOf(String body) {
            // Only bodies that look like a JSON object are parsed; arrays, plain text and empty
            // bodies are never refusals.
            if (body == null || !body.trim().startsWith("{")) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(body);
                // A code that is missing, 0 or not readable as a number gives null, so the body is
                // treated as a success.
                return json.has("code") && json.optInt("code", 0) != 0 ? json : null;
            } catch (JSONException e) {
                return null;
            }
        }

        private Result perform() {
            // A fresh list per request keeps the per-request hooks out of the shared fixed-size
            // list, and the global hooks always run first.
            List<NetworkInterceptor> hooks = new ArrayList<>(interceptors);
            hooks.addAll(requestInterceptors);
            String method = post ? "POST" : "GET";
            String form = encodeParams();
            // With url U, common a=1 and params b=2: a GET goes to U?a=1&b=2; a POST without a
            // body goes to U?a=1 and sends b=2; a POST with a body goes to U?a=1&b=2 and sends
            // that body.
            String fullUrl = appendQuery(appendQuery(url, commonParams), post && body == null ? null : form);
            // A GET has no payload; a POST sends the explicit body, or else the form string, which
            // is empty when no parameter was added.
            byte[] payload = post ? (body != null ? body : form.getBytes(StandardCharsets.UTF_8)) : null;

            // Hooks add headers to this copy, so the builder's own headers stay as the caller set
            // them.
            ArrayMap<String, String> headerFields = new ArrayMap<>();
            headerFields.putAll(headers);
            for (NetworkInterceptor hook : hooks) {
                hook.addHeaders(fullUrl, method, headerFields);
            }

            HttpURLConnection connection = null;
            try {
                // The cast fails with ClassCastException for a URL whose scheme does not open an
                // HTTP connection, which errorCode maps to ERROR_URL; openConnection itself sends
                // nothing.
                connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod(method);
                // Set before the header loop, and only when no header of any letter case is named
                // Content-Type, so a caller's or hook's own type is the one sent.
                if (post && !hasHeader(headerFields, CONTENT_TYPE)) {
                    connection.setRequestProperty(CONTENT_TYPE, FORM_TYPE);
                }
                for (Map.Entry<String, String> header : headerFields.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // The hooks may replace the body and set headers, so they run before anything is
                // written.
                for (NetworkInterceptor hook : hooks) {
                    // Each hook gets the previous hook's payload and may return a new one; for a
                    // GET the result is never written.
                    payload = hook.transformBody(connection, payload);
                }
                if (post) {
                    connection.setDoOutput(true);
                    // A null payload from a hook still sends a POST with an empty body; the fixed
                    // length makes the connection send a Content-Length instead of chunking.
                    byte[] out = payload == null ? new byte[0] : payload;
                    connection.setFixedLengthStreamingMode(out.length);
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(out);
                    }
                }
                int code = connection.getResponseCode();
                // For 4xx and 5xx the body is read from the error stream, so the server's error
                // text reaches the callback; readAll turns a null stream into "".
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                HttpResponse response = new HttpResponse(code, readAll(in));
                // Hooks may replace the response, so success below is judged on the last hook's
                // code, not the raw HTTP status.
                for (NetworkInterceptor hook : hooks) {
                    response = hook.onResponse(connection, response);
                }
                return new Result(response, response.code >= 200 && response.code < 300);
            } catch (Exception e) {
                // Any exception, including one thrown by a hook, ends here and becomes a failed
                // Result.
                Logger.warn(TAG, method + " " + url + " failed: " + e);
                // The message falls back to toString when the exception has none, so this line
                // never builds a response with a null message.
                HttpResponse response = new HttpResponse(errorCode(e),
                        e.getMessage() != null ? e.getMessage() : e.toString());
                // connection is null when the URL could not be opened; payload is whatever the
                // body hooks had returned when the failure happened.
                for (NetworkInterceptor hook : hooks) {
                    response = hook.onFailure(connection, e, payload, response);
                }
                return new Result(response, false);
            } finally {
                // Disconnect runs on success and failure alike, after the streams have been read
                // or closed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The parameters as a form string, "a=1&b=x%20y". */
        private String encodeParams() {
            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // a=1 followed by b="x&y" gives a=1&b=x%26y; no parameters give "".
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this only satisfies the checked
                // exception.
                throw new IllegalStateException(e);
            }
            return sb.toString();
        }
    }

    /**
     * Checks the SDK's JSON envelope {"code":0,"message":...,"data":...} before passing the whole
     * body on. A non-zero code fails with that code and the server's message; a body that is not
     * such JSON fails with {@link #ERROR_PARSE}. Failures pass through unchanged.
     */
    public static class JsonCallback implements ResponseCallback {

        private final ResponseCallback callback;

        public JsonCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String body) {
            // A null wrapped callback swallows both successes and failures.
            if (callback == null) {
                return;
            }
            int code;
            String message;
            try {
                JSONObject json = new JSONObject(body);
                // When this wraps a client callback, bodies with a non-zero code have already gone
                // to onFail, so this mainly catches non-JSON text and JSON without a code.
                if (!json.has("code")) {
                    callback.onFail(ERROR_PARSE, "response has no code: " + body);
                    return;
                }
                // getInt throws for a code that cannot be read as a number, which also ends as
                // ERROR_PARSE.
                code = json.getInt("code");
                message = json.optString("message");
            } catch (JSONException e) {
                callback.onFail(ERROR_PARSE, "response is not valid JSON: " + e.getMessage());
                return;
            }
            // Only code 0 passes the full body, envelope included, to the wrapped onSuccess.
            if (code == 0) {
                callback.onSuccess(body);
            } else {
                callback.onFail(code, message);
            }
        }

        @Override
        public void onFail(int code, String msg) {
            if (callback != null) {
                callback.onFail(code, msg);
            }
        }
    }

    private static final class Result {
        final HttpResponse response;
        final boolean success;

        Result(HttpResponse response, boolean success) {
            this.response = response;
            this.success = success;
        }
    }

    private static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        // appendQuery("/p", "a=1") gives "/p?a=1"; appendQuery("/p?x=0", "a=1") gives
        // "/p?x=0&a=1".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static boolean hasHeader(Map<String, String> headers, String name) {
        for (String key : headers.keySet()) {
            // HTTP header names ignore case, so the map's case-sensitive keys are compared with
            // equalsIgnoreCase.
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream even when a read fails; the IOException then
        // reaches perform's catch.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8, whatever charset the response
            // declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static int errorCode(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException
                || e instanceof NoRouteToHostException) {
            return ERROR_CONNECT;
        }
        if (e instanceof MalformedURLException || e instanceof ClassCastException
                || e instanceof IllegalArgumentException) {
            return ERROR_URL;
        }
        // Any other exception, such as an IOException while writing or reading, becomes
        // ERROR_NETWORK.
        return ERROR_NETWORK;
    }
}
