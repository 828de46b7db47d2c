package app.storage;

import android.content.Context;

import app.crypto.CipherUtil;
import app.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全存储工具类
 * 提供加密存储和读取功能
 */
public class SecureStore {

    /**
     * Returns null when an argument is missing, when nothing is stored under config, or when
     * decryption throws. Callers cannot tell these cases apart.
     */
    public static String readValue(Context ctx, String prefsName, String config) {
        synchronized (SecureStore.class) {
            if (ctx == null || StringUtil.isEmpty(prefsName) || StringUtil.isEmpty(config)) return null;

            String ret = null;
            try {
                String encryptedData = PrefsHelper.getString(ctx, prefsName, config, "");

                // An empty stored string counts as absent and is never passed to decrypt.
                if (!StringUtil.isEmpty(encryptedData)) {
                    String key = CipherUtil.getKey();
                    ret = CipherUtil.decrypt(key, encryptedData);
                }
            } catch (Throwable e) {
                // Do nothing, return null is ok
            }
            return ret;
        }
    }

    public static void writeValue(Context ctx, String prefsName, String config, String inputContent) {
        // Locks SecureStore.class, so readValue and writeValue here never overlap.
        synchronized (SecureStore.class) {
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
}
