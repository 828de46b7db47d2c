/*
 * Request hooks: addHeaders may add headers before sending (by default it adds none),
 * transformBody returns the body actually sent, and onResponse and onFailure may replace the
 * result.
 */
package net.fendalix;

import android.util.ArrayMap;

import http.HttpResponse;

import java.net.HttpURLConnection;

public interface NetworkInterceptor {
    /**
     * 请求前回调（可修改请求信息）
     */
    default void addHeaders(String url, String method, ArrayMap<String, String> headerFields) {
        // do nothing
    }

    /**
     * 请求体回调，返回实际使用的请求体
     */
    byte[] transformBody(HttpURLConnection connection, byte[] body);

    /**
     * 请求后回调，返回处理后的结果
     */
    HttpResponse onResponse(HttpURLConnection connection, HttpResponse originalResult);

    /**
     * 失败后回调，同上
     */
    HttpResponse onFailure(HttpURLConnection connection, Exception e, byte[] body, HttpResponse originalResult);
}
