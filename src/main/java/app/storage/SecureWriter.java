/*
 * Writes one string entry into a named preferences store through the same helper calls as
 * SecureStore.writeValue. It locks on the SecureWriter class instead, so it and
 * SecureStore.writeValue do not exclude each other.
 */
package app.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全写入工具类
 * 提供数据加密存储功能
 */
public final class SecureWriter {

    public static synchronized void writeValue(Context ctx, String prefsName, String config, String inputContent) {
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
