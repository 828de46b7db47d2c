/*
 * Fetches an image over HttpURLConnection on the HTTP client's executor, decodes it with
 * BitmapFactory and posts one success or one error to the main thread. A status other than 200 is
 * passed on as the error code, next to the negative ERROR_LOAD and ERROR_DECODE.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.account.DefaultResultCallback;
import http.HttpClient;
import log.Logger;

/**
 * Loads images from the network. Loading runs on the HTTP client's background executor and the
 * result reaches the callback on the main thread.
 */
public final class ImageLoader {

    /** The URL could not be loaded (bad URL, network failure). */
    public static final int ERROR_LOAD = -1;
    /** The server answered, but the body is not a decodable image. */
    public static final int ERROR_DECODE = -2;

    private static final String TAG = "ImageLoader";
    /**
     * Applied to both the connect and the read, so each phase of a stalled request gives up after
     * 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private ImageLoader() {}

    /**
     * Downloads the image at url and decodes it. A non-200 answer reports its HTTP status as the
     * error code.
     */
    public static void loadBitmap(String url, DefaultResultCallback<Bitmap> callback) {
        HttpClient.getExecutor().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // HttpURLConnection follows redirects only within the same protocol, so a redirect
                // from http to https comes back as a 3xx status and is reported as that error.
                connection.setInstanceFollowRedirects(true);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    deliverError(callback, status, "HTTP " + status);
                    return;
                }
                Bitmap bitmap;
                // try-with-resources closes the stream even when decoding throws; the exception is
                // then caught below and reported as ERROR_LOAD.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) {
                    deliverError(callback, ERROR_DECODE, "not an image: " + url);
                    return;
                }
                ThreadUtils.getMainHandler().post(() -> callback.onSuccess(bitmap));
            } catch (Exception e) {
                Logger.warn(TAG, "load image failed: " + e.getMessage());
                deliverError(callback, ERROR_LOAD, String.valueOf(e.getMessage()));
            } finally {
                // connection is null only when the URL could not be built or opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static void deliverError(DefaultResultCallback<Bitmap> callback, int code, String message) {
        ThreadUtils.getMainHandler().post(() -> callback.onError(code, message));
    }
}
