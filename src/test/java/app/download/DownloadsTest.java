/*
 * Drives single-file downloads end to end: each test serves seeded random bytes from a local
 * TestFileServer, starts or resumes the transfer through DownloadDispatcher or a bare
 * DirectDownloadTask, and then checks three things: the listener's events, the task record in
 * DownloadDatabase and the file on disk. Every download runs on its own thread, so the tests poll
 * with waitUntil or awaitStatus rather than blocking on a result. setUp rebuilds the SDK and the
 * database singleton before anything else touches them. The server's request log shows which Range
 * and If-Range headers a resumed transfer sent.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;

import app.account.SdkManager;
import com.renralix.gamesdk.SdkReset;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Single-file downloads through DownloadDispatcher, against files served over local HTTP. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private TestFileServer server;
    /**
     * Holds {status, progress, downloaded} for each callback. It is a copy-on-write list because
     * the listener fires on download threads while the test thread iterates it. The downloaded
     * count is cast to int, which holds for the files of at most 200_000 bytes used here.
     */
    private final List<int[]> events = new CopyOnWriteArrayList<>();
    /**
     * The same callbacks as "status:msg" text, used to look for failure messages and printed when
     * awaitStatus finds no match.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final DownloadTaskListener listener = (url, status, progress, downloaded, total, path, msg) -> {
        events.add(new int[]{status, progress, (int) downloaded});
        messages.add(status + ":" + msg);
    };

    @Before
    public void setUp() throws Exception {
        // Must run before the server starts and before any dispatcher call, so the database the
        // assertions read is the one this test's application writes.
        freshDownloads();
        server = new TestFileServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void directDownloadVerifiesAndRecordsTheFile() throws Exception {
        byte[] data = bytes(20_000);
        String url = server.serve("/direct.bin", data, "\"v1\"");
        DownloadDispatcher dispatcher = DownloadDispatcher.getInstance();
        // Before start, a URL with no record gives status 0.
        assertEquals(0, dispatcher.prepareTask(url, null, data.length, hex("MD5", data)).status);

        dispatcher.start(url, null, data.length, hex("MD5", data), true, listener);
        // awaitStatus(4) is how every test here waits for a finished download; the event it
        // returns carries progress 100.
        int[] last = awaitStatus(4);
        assertEquals(100, last[1]);
        // Asking again without a hash returns the completed task and the path it chose, since
        // start was given no path.
        DownloadDispatcher.TaskSnapshot done = dispatcher.prepareTask(url, null, data.length, null);
        assertEquals(4, done.status);
        assertArrayEquals(data, Files.readAllBytes(new File(done.path).toPath()));
        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        assertEquals(4, record.status);
        assertEquals(data.length, record.total);
        // The ETag is stored with its quotes, exactly as the server sent it, and a later If-Range
        // header reuses this string.
        assertEquals("\"v1\"", record.etag);
    }

    @Test
    public void pausedDownloadResumesFromTheByteWhereItStopped() throws Exception {
        byte[] data = bytes(200_000);
        String url = server.serve("/resume.bin", data, "\"e1\"");
        // At 20 ms per 4 KiB chunk, 200_000 bytes take about a second, which leaves time to pause
        // mid-transfer.
        server.chunkDelayMs = 20;
        DownloadDispatcher dispatcher = DownloadDispatcher.getInstance();
        dispatcher.start(url, null, data.length, hex("SHA-256", data), true, listener);
        // Waits for a running event (status 2) with bytes already written, so the pause lands
        // after data has reached the file.
        waitUntil(() -> events.stream().anyMatch(e -> e[0] == 2 && e[2] > 0));

        CountDownLatch paused = new CountDownLatch(1);
        // The latch is counted down by the callback that pauseAndRun runs once the pause is done,
        // so the record is read only after that point.
        dispatcher.pauseAndRun(url, paused::countDown);
        assertTrue(paused.await(5, TimeUnit.SECONDS));
        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        assertEquals(3, record.status);
        // The partial file's length must equal the recorded byte count, because resumption starts
        // from this offset.
        long stoppedAt = new File(record.path).length();
        assertTrue(stoppedAt > 0 && stoppedAt < data.length);
        assertEquals(stoppedAt, record.downloaded);
        // resumeTask reports the paused state and the offset without starting the transfer.
        DownloadDispatcher.TaskSnapshot snapshot = dispatcher.resumeTask(url, null, data.length, null);
        assertEquals(3, snapshot.status);
        assertEquals(stoppedAt, snapshot.downloadedBytes);

        // The rest goes at full speed, and the second start continues the same record and file.
        server.chunkDelayMs = 0;
        events.clear();
        dispatcher.start(url, null, data.length, hex("SHA-256", data), true, listener);
        awaitStatus(4);
        // Request 0 was the first transfer; request 1 must ask for the rest from stoppedAt,
        // guarded by the stored ETag. For example, stopping at 81920 gives "bytes=81920-" with
        // If-Range "e1".
        assertEquals("/resume.bin bytes=" + stoppedAt + "- \"e1\"", server.requests.get(1));
        // The joined file must equal the source byte for byte, so nothing was skipped or written
        // twice at the seam.
        assertArrayEquals(data, Files.readAllBytes(new File(record.path).toPath()));
    }

    @Test
    public void changedFileOnTheServerRestartsFromZero() throws Exception {
        byte[] old = bytes(30_000);
        String url = server.serve("/changed.bin", old, "\"old\"");
        File target = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "changed.bin");
        // Sets up an earlier paused download: the first 10_000 bytes on disk and a record at
        // status 3 holding the old ETag.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(old, 0, 10_000);
        }
        DownloadDatabase.getInstance().saveTask(url, target.getPath(), 3, 10_000, old.length, "\"old\"", 0);
        // bytes seeds Random with the size, so bytes(30_000) repeats old exactly; flipping one bit
        // makes the new content differ.
        byte[] fresh = bytes(30_000);
        fresh[0] ^= 1;
        // Serving the same path again replaces both the data and the ETag.
        server.serve("/changed.bin", fresh, "\"new\"");

        // With no total and no hash the task resumes from the record. The server sees If-Range
        // "old" against ETag "new" and answers 200 with the whole file, so the task must rewrite
        // the file from zero instead of appending to it.
        DownloadDispatcher.getInstance().start(url, target.getPath(), 0, null, true, listener);
        awaitStatus(4);
        assertEquals("/changed.bin bytes=10000- \"old\"", server.requests.get(0));
        assertArrayEquals(fresh, Files.readAllBytes(target.toPath()));
        // The record takes the new ETag from the full response.
        assertEquals("\"new\"", DownloadDatabase.getInstance().findByUrl(url).etag);
    }

    @Test
    public void lostConnectionWaitsForTheNetworkKeepingItsBytesAndLaterContinues() throws Exception {
        byte[] data = bytes(100_000);
        String url = server.serve("/drop.bin", data, "\"d\"");
        // 40_960 is ten 4 KiB chunks, so the server writes exactly that much and then breaks the
        // connection.
        server.dropAfter = 40_960;
        File target = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "drop.bin");
        // Runs the task on a plain thread without the dispatcher, so the test can pause it and
        // join it directly.
        DirectDownloadTask task = new DirectDownloadTask(url, target.getPath(), data.length, hex("MD5", data), listener);
        Thread thread = new Thread(task);
        thread.start();
        // Robolectric's default network is not validated: the task keeps its bytes and waits.
        waitUntil(() -> DownloadDatabase.getInstance().findByUrl(url) != null
                && DownloadDatabase.getInstance().findByUrl(url).downloaded == 40_960);
        assertEquals(2, DownloadDatabase.getInstance().findByUrl(url).status);
        // Only one request was made: while it waits for the network, the task does not retry by
        // itself.
        assertEquals(1, server.requests.size());

        // The player stops the waiting download; it keeps what it has.
        task.pause();
        // join returns once run ends after the pause, or after 5 s at the latest.
        thread.join(5_000);
        assertEquals(3, DownloadDatabase.getInstance().findByUrl(url).status);
        assertEquals(40_960, target.length());

        events.clear();
        // A new task for the same URL runs on the test thread. The server reset dropAfter after
        // the break, so this response completes.
        new DirectDownloadTask(url, target.getPath(), data.length, hex("MD5", data), listener).run();
        assertEquals(4, events.get(events.size() - 1)[0]);
        // The second request resumes at the 40_960 bytes already on disk, guarded by the stored
        // ETag.
        assertEquals("/drop.bin bytes=40960- \"d\"", server.requests.get(1));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelRemovesTheFileAndTheRecord() throws Exception {
        byte[] data = bytes(200_000);
        String url = server.serve("/cancel.bin", data, "\"c\"");
        server.chunkDelayMs = 20;
        DownloadDispatcher dispatcher = DownloadDispatcher.getInstance();
        // No hash is given, because this test checks cancellation, not verification.
        dispatcher.start(url, null, data.length, null, true, listener);
        waitUntil(() -> events.stream().anyMatch(e -> e[0] == 2 && e[2] > 0));
        // The path the dispatcher chose, read from the record while the transfer is still running.
        String path = DownloadDatabase.getInstance().findByUrl(url).path;

        dispatcher.cancel(url);
        awaitStatus(6);
        // Deleting the file and the record can trail the cancel event, so both are polled before
        // the assertions.
        waitUntil(() -> !new File(path).exists() && DownloadDatabase.getInstance().findByUrl(url) == null);
        assertFalse(new File(path).exists());
        assertNull(DownloadDatabase.getInstance().findByUrl(url));
    }

    @Test
    public void hashMismatchAndServerErrorFail() throws Exception {
        byte[] data = bytes(10_000);
        String url = server.serve("/bad.bin", data, "\"b\"");
        // The expected hash is of different bytes, so the complete 10_000-byte download must fail
        // verification.
        DownloadDispatcher.getInstance().start(url, null, data.length, hex("MD5", bytes(5)), true, listener);
        awaitStatus(5);
        assertTrue(messages.toString(), messages.contains("5:下载文件完整性校验失败"));
        // The record stays, but the file that failed the check is deleted.
        assertFalse(new File(DownloadDatabase.getInstance().findByUrl(url).path).exists());

        events.clear();
        String missing = server.serve("/gone.bin", data, "\"g\"");
        // The file is registered first so the path has an ETag; after that, every request for it
        // is answered 404 with no body.
        server.fail("/gone.bin", 404);
        // With total 0 and no hash, the failure can come only from the HTTP status.
        DownloadDispatcher.getInstance().start(missing, null, 0, null, true, listener);
        awaitStatus(5);
        assertTrue(messages.toString(), messages.contains("5:服务器返回 HTTP 404"));
    }

    @Test
    public void publicPathGoesThroughTheSystemDownloadManager() throws Exception {
        byte[] data = bytes(4_000);
        String url = server.serve("/public.bin", data, "\"p\"");
        // A target under the public Downloads folder is handed to the system DownloadManager
        // instead of the in-process task.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "public.bin");
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Robolectric numbers downloads from 0, the platform from 1 (0 means "no system task").
        manager.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/other")));
        DownloadDispatcher.getInstance().start(url, target.getPath(), data.length, null, true, listener);
        // Status 1 is the event awaited once the system request is queued.
        awaitStatus(1);

        DownloadDatabase.TaskRecord record = DownloadDatabase.getInstance().findByUrl(url);
        // Because one request was enqueued first, the SDK's request gets an id above 0.
        assertTrue(record.downloadId > 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(record.downloadId));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertEquals(target.getPath(), request.getDestination().getPath());

        // The system finishes the transfer.
        target.getParentFile().mkdirs();
        // The shadow does no transfer, so the test writes the file itself and marks the request
        // successful with matching byte counts.
        Files.write(target.toPath(), data);
        request.setBytesSoFar(data.length);
        request.setTotalSize(data.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Asking again for a running task reads its state at once (else it is polled every 500 ms).
        DownloadDispatcher.getInstance().start(url, target.getPath(), data.length, null, true, listener);
        awaitStatus(4);
        assertEquals(4, DownloadDatabase.getInstance().findByUrl(url).status);
    }

    @Test
    public void validatorChecksSizeHashesAndZip() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] data = bytes(3_000);
        File file = new File(dir, "v.bin");
        Files.write(file.toPath(), data);
        String path = file.getPath();
        // A given size must match exactly: 2_999 fails for a 3_000-byte file.
        assertTrue(DownloadFileValidator.verify(path, 3_000, null));
        assertFalse(DownloadFileValidator.verify(path, 2_999, null));
        for (String algorithm : new String[]{"MD5", "SHA-1", "SHA-256"}) {
            // Size 0 skips the size check. Each algorithm's digest is accepted in upper case, and
            // the digest of other bytes is refused.
            assertTrue(algorithm, DownloadFileValidator.verify(path, 0, hex(algorithm, data).toUpperCase()));
            assertFalse(algorithm, DownloadFileValidator.verify(path, 0, hex(algorithm, bytes(2))));
        }

        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x.txt"));
            out.write(data);
        }
        // A real archive under the .zip name passes with its true size and no hash.
        assertTrue(DownloadFileValidator.verify(zip.getPath(), zip.length(), null));
        // The same random bytes that passed as v.bin fail under the .zip name, so such a file is
        // also checked as an archive.
        Files.write(zip.toPath(), data);
        assertFalse(DownloadFileValidator.verify(zip.getPath(), 0, null));
    }

    /** Fresh SDK and download database in this test's app (the old ones belong to an earlier test). */
    public static void freshDownloads() throws Exception {
        SdkReset.freshSdk();
        SdkManager.getInstance().initApplication(RuntimeEnvironment.getApplication());
        // If the field is renamed, getDeclaredField throws and every test fails in setUp.
        Field instance = DownloadDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with size makes the content a fixed function of size: equal sizes give equal
        // bytes, which the changed-file test relies on.
        new Random(size).nextBytes(data);
        return data;
    }

    public static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            // Writes two lower-case hex digits per byte, so an MD5 gives 32 characters and SHA-256
            // gives 64.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Waits up to 10 s (downloads run on their own threads). */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Runs at most 500 rounds of 20 ms. On timeout it returns quietly, so the caller's next
        // assertion reports the failure. Idling the main looper each round runs work the code
        // posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the first event with that status, or throws with the messages if none arrived within
     * waitUntil's 10 s.
     */
    private int[] awaitStatus(int status) throws Exception {
        waitUntil(() -> events.stream().anyMatch(e -> e[0] == status));
        for (int[] event : events) {
            if (event[0] == status) {
                return event;
            }
        }
        throw new AssertionError("no status " + status + " in " + messages);
    }
}
