/*
 * Static helpers that form-encode query values in UTF-8 and test strings for a phone-number shape
 * or for non-emptiness.
 */
package app.cps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * URL 参数编码及简单的字符串校验。
 */
public final class UrlEncoder {

    /** 中国大陆手机号：1 开头的 11 位数字 */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    private UrlEncoder() {}

    /**
     * UTF-8 form encoding for a query value. Null gives "", so no "null" text reaches the URL.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+", so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isPhoneNumber(String value) {
        return value != null && PHONE_PATTERN.matcher(value).matches();
    }

    public static boolean isNotEmpty(String value) {
        // Only null and "" fail; a string of spaces counts as not empty.
        return value != null && value.length() > 0;
    }
}
