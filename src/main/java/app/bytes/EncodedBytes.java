/*
 * Holds a byte array and produces its string form through FileInspector.encode.
 */
package app.bytes;

public class EncodedBytes {
    public final byte[] data;

    public EncodedBytes(byte[] data) {
        this.data = data;
    }

    public final String encodeToString() {
        return FileInspector.encode(data);
    }
}
