/*
 * Static Base64 encoder that returns the whole input as a single line of text and never breaks it.
 */
package app.bytes;

import android.util.Base64;

/**
 * Turns raw bytes into text for EncodedBytes.
 */
public final class FileInspector {

    private FileInspector() {
    }

    /**
     * Base64 text of the bytes on one line, with no line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
