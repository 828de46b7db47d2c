/*
 * Supplies the HMAC key read from AppConfig and turns the finished digest into the signature
 * header value; both are static helpers with no state of their own.
 */
package http;

import app.account.AppConfig;

/**
 * Key and output format of the request signature (see net.fendalix.SignatureInterceptor).
 */
public final class SignUtil {

    private SignUtil() {
    }

    /**
     * The HMAC secret: the channel app key from the SDK config (key "channel_app_key"), which
     * belongs to the channel app id 1001 sent as x_app_id. Empty when not configured.
     */
    public static String getSignKey() {
        String key = AppConfig.getInstance().getChannelAppKey();
        // A missing key becomes "" instead of null, so getSignKey never returns null.
        return key == null ? "" : key;
    }

    /**
     * The x_signature header value for a hex digest: the lowercase hex string itself.
     */
    public static String formatSignature(String hexDigest) {
        return hexDigest;
    }
}
