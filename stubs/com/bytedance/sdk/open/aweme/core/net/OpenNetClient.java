/*
 * Stand-in for the Douyin (ByteDance) open SDK's network layer, which is served only from the
 * vendor's own Maven repository. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs open SDK requests synchronously over HttpURLConnection: a POST with a JSON body, or a GET.
 */
public class OpenNetClient {
    private static final int TIMEOUT_MS = 15000;
    private static volatile OpenNetClient instance;

    private OpenNetClient() {
    }

    public static OpenNetClient getInstance(Context context) {
        if (instance == null) {
            synchronized (OpenNetClient.class) {
                if (instance == null) {
                    instance = new OpenNetClient();
                }
            }
        }
        return instance;
    }

    /** Runs the request on the calling thread; a transport failure gives code -1 and the throwable. */
    public OpenHostResponse execute(OpenHostRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (request.body != null) {
                byte[] out = request.body.content().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(out);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new OpenHostResponse(code, connection.getResponseMessage(), null,
                    new OpenHostResponse.Body(readAll(in)));
        } catch (IOException | RuntimeException e) {
            return new OpenHostResponse(-1, String.valueOf(e.getMessage()), e, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
