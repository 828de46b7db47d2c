package app.storage;

import android.content.Context;

import app.crypto.CipherUtil;
import app.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全写入工具类
 * 提供数据加密存储功能
 */
public final class SecureWriter {

    /**
     * Static synchronized locks SecureWriter.class, not SecureStore's monitor, so these writes are
     * not serialized with SecureStore calls. Failures are swallowed.
     */
    public static synchronized void writeValue(Context ctx, String prefsName, String config, String inputContent) {
        if (StringUtil.isEmpty(prefsName) || StringUtil.isEmpty(config) || ctx == null) {
            return;
        }
        try {
            String key = CipherUtil.getKey();
            String encryptedData = CipherUtil.encrypt(key, inputContent);
            Map<String, String> map = new HashMap<>();
            map.put(config, encryptedData);
            PrefsHelper.putStrings(ctx, prefsName, map);
        } catch (Throwable e) {
            //  Do nothing when error occurred.
        }
    }
}
