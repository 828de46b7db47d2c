/*
 * Rewrites request bodies for error-log uploads. When the connection URL path contains
 * "/log/error", transformBody drops the incoming body and returns a JSON object built from the
 * LogEntry given at construction plus app, OS and device details, and sets a JSON content type.
 * Other paths, and any JSONException, leave the body unchanged. onResponse and onFailure return
 * their results as received.
 */
package net.fendalix;

import android.net.Uri;

import app.account.AppConfig;
import app.cps.AppInfo;
import app.cps.DeviceInfo;
import app.crashlog.LogEntry;

import http.HttpResponse;

import java.net.HttpURLConnection;
import java.net.URL;

import log.Logger;
import model.DeviceIdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogBodyInterceptor implements NetworkInterceptor {

    private final LogEntry logEntry;

    public ErrorLogBodyInterceptor(LogEntry logEntry) {
        this.logEntry = logEntry;
    }

    @Override
    public HttpResponse onResponse(HttpURLConnection connection, HttpResponse response) {
        return response;
    }

    @Override
    public HttpResponse onFailure(HttpURLConnection connection, Exception e, byte[] body, HttpResponse originalResult) {
        return originalResult;
    }

    @Override
    public byte[] transformBody(HttpURLConnection connection, byte[] body) {
        URL url = connection.getURL();
        // This is a substring test, so a path such as "/v2/log/errors" also matches.
        if (url.getPath().contains("/log/error")) {
            JSONObject jsonObject = new JSONObject();
            try {
                // putOpt skips a key whose value is null, so missing fields are left out of the
                // JSON rather than written as null.
                jsonObject.putOpt("zz_module", logEntry.getModel());
                jsonObject.putOpt("zz_app_id", AppConfig.getInstance().getAppId());
                jsonObject.putOpt("zz_device_id", DeviceIdProvider.getDeviceId());
                jsonObject.putOpt("zz_os", "Android");
                jsonObject.putOpt("zz_app_version", AppInfo.getVersionName());
                jsonObject.putOpt("zz_os_version", DeviceInfo.getOsVersion());
                // Board and model are joined with no separator, e.g. "abc" and "X1" give "abcX1".
                jsonObject.putOpt("zz_device_model", DeviceInfo.getBoard() + DeviceInfo.getModel());
                jsonObject.putOpt("zz_tag", logEntry.getTag());
                jsonObject.putOpt("zz_log_level", logEntry.getErrorType().toString().toLowerCase());
                // The log text is percent-encoded before it goes into the JSON, e.g. a space is
                // sent as %20.
                jsonObject.putOpt("zz_msg", Uri.encode(logEntry.getLogs()));
                // The header is set only on this rewrite path, so other requests keep their own
                // content type.
                connection.setRequestProperty("Content-type","application/json");

                return jsonObject.toString().getBytes();
            } catch (JSONException e) {
                // After logging, control falls through and the original body is returned.
                Logger.logUnhandled(e);
            }
        }

        return body;
    }
}
