/*
 * Masks the first non-empty stored account for display. It returns an empty string when the
 * context is null, when no account is found, or when reading the accounts throws.
 */
package app.advert2;

import android.content.Context;
import android.text.TextUtils;

import app.download.DownloadDatabase;
import log.Logger;

/**
 * 敏感数据脱敏工具类
 * <p>
 * 用于生成安全的脱敏字符串
 */
public final class SensitiveDataMasker {
    
    /**
     * 生成脱敏后的账号（只显示前3位和后3位）
     */
    public static String getMaskedValue(Context context) {
        if (context == null) {
            return "";
        }
        try {
            for (String account : DownloadDatabase.getAccounts(context)) {
                if (!TextUtils.isEmpty(account)) {
                    // Only the first non-empty account is used; any later entries are ignored.
                    return maskValue(account);
                }
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        return "";
    }
    
    /**
     * 对值进行脱敏处理
     * 短于等于6位：显示为 ***
     * 长于6位：只显示前3位和后3位，中间用 *** 替代
     */
    public static String maskValue(String value) {
        if (TextUtils.isEmpty(value) || value.length() <= 6) {
            return "***";
        }
        // For example, "abcdefg" (7 characters) becomes "abc***efg", while "abcdef" (6 characters)
        // is caught above and becomes "***".
        return value.substring(0, 3) + "***" + value.substring(value.length() - 3);
    }
}
