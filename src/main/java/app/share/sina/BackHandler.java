/*
 * Turns a share image into a byte array. A local image is read from its file, and a remote one is
 * downloaded over HTTP with 15-second connect and read timeouts. Both paths go through one
 * buffered copy loop. Any IO failure ends as a logged warning and a null result, so callers only
 * need to test for null.
 */
package app.share.sina;

import com.base.socializelib.share.shareparam.ShareImage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import log.Logger;

/** Reads a share image into bytes. */
public final class BackHandler {
    private static final int TIMEOUT_MS = 15000;

    private BackHandler() {
    }

    /**
     * The bytes of a local image, or of a remote one downloaded now (call off the main thread).
     * Null for an unknown image or when reading fails.
     */
    public static byte[] toBytes(ShareImage image) {
        if (image == null || image.isUnknowImage()) {
            return null;
        }
        try {
            if (image.isLocalImage()) {
                try (InputStream in = new FileInputStream(image.getLocalFile())) {
                    return readAll(in);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(image.getNetImageUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            } finally {
                // Disconnect runs after the stream is closed, whether reading succeeded or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.warn("BackHandler", "read share image failed: " + e.getMessage());
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Copies 8 KB at a time until read returns -1 at end of stream; the whole image is held in
        // memory before it is returned.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
