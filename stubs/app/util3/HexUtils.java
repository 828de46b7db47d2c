/*
 * Stand-in for a helper of the carrier one-key login SDK (its rapid-auth internals, package
 * app.util3 in this project), a vendor AAR that is not served by any Maven repository. Written
 * from the calls in app.util3 only.
 */
package app.util3;

/**
 * Byte array to hex text.
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x0a, -1} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
