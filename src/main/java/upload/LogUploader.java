/*
 * Picks the upload URL and builds one POST per error-log entry; the entry goes into the JSON body
 * and is also given to an interceptor.
 */
package upload;

import android.text.TextUtils;

import app.account.AppConfig;
import app.crashlog.LogEntry;

import http.HttpRequests;
import http.ResponseCallback;

import net.fendalix.ErrorLogBodyInterceptor;

/**
 * Uploads one error-log entry. The entry is POSTed as JSON to the config's "log_url", or to
 * "/log/error" under the API base URL when that is not set; ErrorLogBodyInterceptor rewrites the
 * body of "/log/error" uploads into the server's zz_* format.
 */
public final class LogUploader {

    private LogUploader() {
    }

    /**
     * Runs in the background; the callback is called on the main thread.
     */
    public static void upload(LogEntry entry, ResponseCallback callback) {
        // A null or empty log_url falls back to the API base URL with /log/error appended.
        String url = AppConfig.getInstance().getLogUrl();
        if (TextUtils.isEmpty(url)) {
            url = HttpRequests.getBaseUrl() + "/log/error";
        }
        // The interceptor is built with the entry object, not the body string, and it is added
        // even when the request goes to log_url.
        HttpRequests.forUrl(url)
                .header("Content-Type", "application/json")
                .body(entry.toJson())
                .addInterceptor(new ErrorLogBodyInterceptor(entry))
                .setCallback(callback)
                .execute();
    }
}
