/*
 * Reports HTTP problems to CrashReporter as "bamboo_network_error" logs. transformBody runs before
 * the request and records a per-thread nanoTime start. onResponse reports non-200 codes, and 200
 * bodies that are neither "success" nor parseable as a JSON object. onFailure reports exceptions.
 * All of these go through reportError, which adds the request host, path, method, HTTP code,
 * elapsed time and a description to the crash info. Results are returned as received.
 */
package net.fendalix;

import app.cps.CrashReporter;
import http.HttpResponse;
import log.Logger;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class NetworkErrorReporter implements NetworkInterceptor {

    /**
     * A ThreadLocal keeps requests on different threads from overwriting each other's start time.
     * A report on a thread where transformBody never ran has no duration_ms.
     */
    private final ThreadLocal<Long> startTime = new ThreadLocal<>();

    private void reportError(HttpURLConnection connection,int server_error_status, String error_msg) {
        Logger.info("HttpLogReport", "reportError: code=" + server_error_status + ", desc=" + error_msg);
        try {
            JSONObject info = CrashReporter.buildCrashInfo();
            // buildCrashInfo can return null, so a fresh object is used to still carry the request
            // fields.
            if (info == null) {
                info = new JSONObject();
            }

            String requestHost = "";
            String requestPath = "";
            // URL lookups are guarded so that any failure leaves host and path as empty strings
            // instead of aborting the report.
            try {
                if (connection != null && connection.getURL() != null) {
                    requestHost = connection.getURL().getHost();
                    requestPath = connection.getURL().getPath();
                }
            } catch (Exception ignored) {
            }

            info.put("request_host", requestHost != null ? requestHost : "");
            info.put("request_path", requestPath != null ? requestPath : "");
            info.put("http_code", server_error_status);
            info.put("request_method", connection != null ? connection.getRequestMethod() : "");

            Long start = startTime.get();
            if (start != null) {
                // Nanoseconds are divided down to milliseconds, e.g. 250,000,000 ns gives 250.
                long duration_ms = (System.nanoTime() - start) / 1000000;
                info.put("duration_ms", duration_ms);
            }

            // Long descriptions are cut to their first 2000 characters, e.g. a 5000-character body
            // keeps characters 0 to 1999.
            if (error_msg != null && error_msg.length() > 2000) {
                error_msg = error_msg.substring(0, 2000);
            }
            info.put("error_description", error_msg != null ? error_msg : "");

            // The type is fixed for every report, including non-200 codes and network failures.
            String errorType = "json_parse_error";
            info.put("server_error_tp", errorType);
            CrashReporter.uploadLog("bamboo_network_error", info);
            Logger.info("HttpLogReport", "end");
        }catch (final Exception e){
                Logger.info("HttpLogReport","catch"+e.getMessage());
        }
    }

    @Override
    public HttpResponse onResponse(HttpURLConnection connection, HttpResponse response) {
        try {
            String errorDesc = "";
            if (response == null) {
                return response;
            }
            // For any non-200 code, the raw response body is used as the description.
            if (response.code != 200) {
                reportError(connection,response.code, response.body);
            } else if (response.body != null && !"success".equals(response.body)) {
                try {
                    new JSONObject(response.body);
                } catch (Exception e) {
                    errorDesc = "JSON Parse Error: " + e.getMessage() + "---body_" + response.body;
                    reportError(connection,response.code, errorDesc);
                }
            }
        } catch (Exception ignored) {
        }
        return response;
    }

    @Override
    public HttpResponse onFailure(HttpURLConnection connection, Exception e, byte[] body, HttpResponse originalResult) {
        String errorDesc = "unknown error";
        // With a null exception the description becomes "Network Error: unknown error".
        errorDesc = "Network Error: " + (e != null ? e.getMessage() : errorDesc);
        reportError(connection,originalResult.code, errorDesc);

        return originalResult;
    }

    @Override
    public byte[] transformBody(HttpURLConnection connection, byte[] body) {
        startTime.set(System.nanoTime());
        return body;
    }
}
