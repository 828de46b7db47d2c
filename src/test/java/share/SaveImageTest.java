/*
 * Tests ShareExtendManager.saveImage against a fake MediaStore. AlbumProvider is registered under
 * MediaStore.AUTHORITY; it records each inserted row's ContentValues and backs each row's output
 * stream with a file in the cache directory. startSdk resets and initialises the SDK and its
 * modules, then registers the provider. save calls saveImage with a Result whose await pumps the
 * main looper until a callback arrives. One test checks the saved row's columns and bytes; the
 * other checks that three unusable requests fail with code -1 and write no row.
 */
package share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import app.account.SdkManager;
import app.account.ShareCallback;

import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Save image through ShareExtendManager.saveImage, as a game calls it: a local image lands in
 * the album (MediaStore), and the requests that cannot be saved fail.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {

    /** The device's MediaStore: one image table whose rows keep their bytes in files. */
    public static class AlbumProvider extends ContentProvider {
        /**
         * Static so the tests can read what the provider received. onCreate clears both lists, and
         * setupContentProvider runs it on every startSdk, so rows from an earlier test are
         * dropped.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /**
         * files.get(i) backs rows.get(i); insert appends to both, so they always have the same
         * size.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            files.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Row numbers start at 1. The first insert makes rows.size() 1, so it creates file
            // album-1 and a URI ending in /1.
            File file = new File(getContext().getCacheDir(), "album-" + rows.size());
            files.add(file);
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
            // The row's bytes go to its file (Robolectric's resolver hands out the stream).
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the stored row, so a value sent later, such as
            // IS_PENDING, replaces the one stored at insert. The selection arguments are ignored.
            ContentValues row = row(uri);
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports 1 for an existing row but keeps it in the list, so the indexes of later rows
            // stay the same.
            return row(uri) == null ? 0 : 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private static int index(Uri uri) {
            // Turns a row URI back into its list index: last segment 1 gives index 0. A segment
            // that is not a number throws NumberFormatException.
            return Integer.parseInt(uri.getLastPathSegment()) - 1;
        }

        private static ContentValues row(Uri uri) {
            int i = index(uri);
            // Out-of-range indexes give null, so update and delete on an unknown row report 0.
            return i >= 0 && i < rows.size() ? rows.get(i) : null;
        }
    }

    /** Records the one result a save delivers: "ok" or the failure message. */
    static final class Result implements ShareCallback {
        /**
         * Null until a callback fires; if more than one fires, the last one wins.
         */
        String outcome;

        @Override
        public void onSuccess() {
            outcome = "ok";
        }

        @Override
        public void onCancel() {
            outcome = "cancel";
        }

        @Override
        public void onFail(int code, String message) {
            // For example, onFail(-1, "image file does not exist") records "-1:image file does not
            // exist", the form the failure test compares against.
            outcome = code + ":" + message;
        }

        /**
         * Polls for up to 5 seconds. Each round idles the main looper, so callbacks posted there
         * run, then sleeps 10 ms so background work can progress. It fails if no outcome arrived
         * in that time.
         */
        String await() throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (outcome == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertNotNull("no save result", outcome);
            return outcome;
        }
    }

    private static Activity startSdk() throws Exception {
        SdkReset.freshSdk();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        SdkManager.getInstance().getModuleManager().initApplication(boot.getApplication());
        // Registered after the SDK and its modules are initialised and before the test activity is
        // built.
        Robolectric.setupContentProvider(AlbumProvider.class, MediaStore.AUTHORITY);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String save(Activity activity, String path) throws InterruptedException {
        Result result = new Result();
        // saveImage must return true even for requests that fail later, as unsavableRequestsFail
        // shows; the outcome comes only through the callback.
        assertTrue(ShareExtendManager.saveImage(activity, new SaveImageRequest.Builder(path).build(), result));
        return result.await();
    }

    @Test
    public void localImageIsSavedToTheAlbum() throws Exception {
        Activity activity = startSdk();
        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8x8 PNG, so the image type can be read from the file's bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("ok", save(activity, image.getAbsolutePath()));

        assertEquals(1, AlbumProvider.rows.size());
        ContentValues row = AlbumProvider.rows.get(0);
        // The row must carry the PNG type, the album subfolder and IS_PENDING 0. The bytes written
        // through the row's stream must equal the source file.
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/WelneViaShare", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(Files.readAllBytes(image.toPath()),
                Files.readAllBytes(AlbumProvider.files.get(0).toPath()));
    }

    @Test
    public void unsavableRequestsFail() throws Exception {
        Activity activity = startSdk();
        // Each request fails with code -1 and its own message: an empty path, a path with no file,
        // and a file whose bytes are not an image.
        assertEquals("-1:imageSource is required", save(activity, ""));
        assertEquals("-1:image file does not exist",
                save(activity, new File(activity.getFilesDir(), "missing.png").getAbsolutePath()));
        File text = new File(activity.getFilesDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        assertEquals("-1:cannot determine image MIME type", save(activity, text.getAbsolutePath()));
        // None of the three requests reached an insert.
        assertEquals(0, AlbumProvider.rows.size());
    }
}
