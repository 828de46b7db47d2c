/*
 * Adds HMAC-SHA256 signature headers to requests aimed at two listed domains and their subdomains,
 * through a single shared instance. addHeaders skips empty input, other hosts or an empty device
 * id. Otherwise it builds a string from the upper-cased method, the URL path, a fixed app id, the
 * device id, a 32-character random nonce, a seconds timestamp and the key from SignUtil. It signs
 * that string with the same key, hex-encodes the result, formats it through
 * SignUtil.formatSignature and writes six x_ headers. Bodies and results pass through unchanged.
 */
package net.fendalix;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.util2.DeviceId;

import http.HttpResponse;
import http.SignUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import log.Logger;

public class SignatureInterceptor implements NetworkInterceptor {

    /**
     * The alphabet has 62 characters, so a 32-character nonce has 62^32 possible values.
     */
    private static final char[] ALPHABET =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    .toCharArray();

    private static final SignatureInterceptor INSTANCE = new SignatureInterceptor();

    /**
     * A single SecureRandom is shared by all callers of the one instance.
     */
    private final SecureRandom random = new SecureRandom();

    private SignatureInterceptor() {
    }

    public static SignatureInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public void addHeaders(String url, String method, ArrayMap<String, String> headerFields) {
        // Null or empty arguments leave the headers untouched.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method) || headerFields == null) {
            return;
        }
        if (!isTrustedHost(url)) {
            return;
        }

        String deviceId = deviceId();
        if (TextUtils.isEmpty(deviceId)) {
            Logger.error("SignatureInterceptor", "skip signature because device id is empty");
            return;
        }

        try {
            String secretKey = SignUtil.getSignKey();
            String xNonce = randomNonce();
            // The timestamp is in whole seconds, e.g. 1234567890123 ms becomes "1234567890".
            String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            // Only the URL path is signed. Host and query string are not part of the signed
            // string.
            String signString = buildSignString(method, new URL(url).getPath(), deviceId, xNonce, xTimestamp, secretKey);
            String xSignature = hmacSha256(signString, secretKey);

            // "1001" and "Android" are also hard-coded in buildSignString, so changing a header
            // value here also requires changing it there, or the signature will not match.
            headerFields.put("x_app_id", "1001");
            headerFields.put("x_device_id", deviceId);
            headerFields.put("x_nonce", xNonce);
            headerFields.put("x_platform", "Android");
            headerFields.put("x_timestamp", xTimestamp);
            headerFields.put("x_signature", xSignature);
        } catch (Exception e) {
            Logger.error("SignatureInterceptor", "generate signature failed: " + e.getMessage());
        }
    }

    @Override
    public HttpResponse onResponse(HttpURLConnection connection, HttpResponse originalResult) {
        return originalResult;
    }

    @Override
    public HttpResponse onFailure(HttpURLConnection connection, Exception e, byte[] body, HttpResponse originalResult) {
        return originalResult;
    }

    @Override
    public byte[] transformBody(HttpURLConnection connection, byte[] body) {
        return body;
    }

    private String buildSignString(String method, String path, String deviceId, String xNonce,
                                   String xTimestamp, String key) throws Exception {
        // Parts are joined with no separator between method and path, e.g. "get" and "/a b" start
        // the string as "GET%2Fa+b&x_app_id=1001". Device id and nonce are not encoded, and the
        // nonce is alphanumeric only.
        return urlEncode(method.toUpperCase(Locale.US))
                + urlEncode(path)
                + "&x_app_id=1001"
                + "&x_device_id=" + deviceId
                + "&x_nonce=" + xNonce
                + "&x_platform=Android"
                + "&x_timestamp=" + xTimestamp
                + "&key=" + key;
    }

    private String hmacSha256(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(keySpec);
        byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // The hex string from toHex is what is passed to formatSignature.
        String base64 = toHex(rawHmac);
        return SignUtil.formatSignature(base64);
    }

    private String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte becomes two lowercase hex digits, with negatives taken as unsigned: -1
            // gives "ff" and 10 gives "0a". A 32-byte HMAC gives 64 characters.
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    private String randomNonce() {
        char[] chars = new char[32];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(chars);
    }

    private String urlEncode(String value) throws Exception {
        // This is form encoding: a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private String deviceId() {
        return DeviceId.get();
    }

    private boolean isTrustedHost(String url) {
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // The leading dot in the endsWith checks admits subdomains, but not a host that just
            // has extra letters before the domain with no dot between them.
            return host.equals("service-one.example") || host.endsWith(".service-one.example")
                    || host.equals("service-two.example") || host.endsWith(".service-two.example");
        } catch (Exception ignored) {
            return false;
        }
    }
}
