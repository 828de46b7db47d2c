/*
 * Reads and writes single string entries of a named preferences store through helper calls, and
 * both operations hold the SecureStore class lock. writeValue passes a key from one helper and the
 * content to another helper, then stores the result under config. readValue fetches that stored
 * string and passes it, with a key from the same source, to a further helper.
 */
package app.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全存储工具类
 * 提供加密存储和读取功能
 */
public class SecureStore {

    public static String readValue(Context ctx, String prefsName, String config) {
        synchronized (SecureStore.class) {
            // Returns null without reading when ctx is null or when the guard call on either name
            // returns true.
            if (ctx == null || com.alipay.sdk.m.d0.a.a(prefsName) || com.alipay.sdk.m.d0.a.a(config)) return null;

            String ret = null;
            try {
                String encryptedData = com.alipay.sdk.m.g0.e.b(ctx, prefsName, config, "");

                if (!com.alipay.sdk.m.d0.a.a(encryptedData)) {
                    String key = com.alipay.sdk.m.e0.c.a();
                    ret = com.alipay.sdk.m.e0.c.b(key, encryptedData);
                }
            } catch (Throwable e) {
                // Do nothing, return null is ok
            }
            // Null also results when the stored string fails its guard or when any Throwable is
            // thrown above.
            return ret;
        }
    }

    public static void writeValue(Context ctx, String prefsName, String config, String inputContent) {
        synchronized (SecureStore.class) {
            if (com.alipay.sdk.m.d0.a.a(prefsName) || com.alipay.sdk.m.d0.a.a(config) || ctx == null) {
                return;
            }

            try {
                String key = com.alipay.sdk.m.e0.c.a();
                String encryptedData = com.alipay.sdk.m.e0.c.a(key, inputContent);
                Map<String, String> map = new HashMap<>();
                map.put(config, encryptedData);
                com.alipay.sdk.m.g0.e.a(ctx, prefsName, map);
            } catch (Throwable e) {
                //  Do nothing when error occurred.
            }
        }
    }
}
