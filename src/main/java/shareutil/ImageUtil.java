/*
 * Reads an image through the content resolver and shrinks it to a byte budget, trying lower JPEG
 * quality before smaller dimensions.
 */
package shareutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Image helpers of the share layer. */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * The image at uri as JPEG bytes of at most maxBytes: the quality drops from 90 in steps of 10,
     * then the picture is halved until it fits. recycle frees the decoded bitmap afterwards.
     * Null when the image cannot be read or never fits.
     */
    public static byte[] compressImage(Context context, Uri uri, int maxBytes, boolean recycle) {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        try {
            while (true) {
                // Seven tries per size, from 90 down to 30. For example, with a 200 KB cap a
                // picture that is still 350 KB at quality 30 goes on to half size.
                for (int quality = 90; quality >= 30; quality -= 10) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    if (out.size() <= maxBytes) {
                        return out.toByteArray();
                    }
                }
                // A side below 2 pixels cannot be halved into a valid bitmap, so the method
                // returns null here. This also ends the loop when maxBytes is zero or negative,
                // since no output ever fits.
                if (bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
                    return null;
                }
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                if (recycle) {
                    bitmap.recycle();
                }
                bitmap = smaller;
            }
        } finally {
            // Frees the current bitmap when the method exits, whether it returns bytes or null;
            // the isRecycled check skips a bitmap that is already freed.
            if (recycle && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
