/*
 * Runs batch downloads against a local TestFileServer under Robolectric and checks the callbacks
 * they produce. Each test builds a JSON task array with tasks(), which registers every payload
 * with the server and records its size and SHA-256. The test then starts either a
 * DownloadBatchBridge directly or a TorriMexController that drives the batch for an activity. One
 * Recorder appends every callback to events as a tagged string, and the test thread polls that
 * list with waitUntil until the terminal tag appears. setUp resets download state before it
 * creates the server, and tearDown stops the server after each test.
 */
package app.torrimex;

import static app.download.DownloadsTest.bytes;
import static app.download.DownloadsTest.freshDownloads;
import static app.download.DownloadsTest.hex;
import static app.download.DownloadsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import app.download.TestFileServer;

import com.selteto.common.download.unity.BackgroundDownloadKeepAliveService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

/** Batch downloads: DownloadBatchBridge and TorriMexController (with its TaskHandle). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private Application app;
    private TestFileServer server;
    /**
     * Download callbacks append to this list while the test thread streams over it, so it is a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One instance serves as both the controller Listener and the batch Callback, so each test
     * reads a single ordered log of events.
     */
    private final Recorder listener = new Recorder();

    /** Records the callbacks of the controller (Listener) and of the batch (Callback) alike. */
    private class Recorder implements Listener, DownloadBatchBridge.Callback {
        @Override
        public void onProgressUpdated(String json, DownloadBatchBridge.BatchProgress progress) {
            // Each callback gets a leading tag so that assertions can filter with startsWith.
            // "completedWith" carries the summed byte count, for example 8000 + 12000 = 20000 in
            // the first test.
            events.add("updated " + progress.getOverallPercent());
        }

        @Override
        public void onCompletedWithProgress(String json, DownloadBatchBridge.BatchProgress progress) {
            events.add("completedWith " + progress.getTotalDownloaded());
        }

        @Override
        public void onProgress(String json) {
            events.add("progress " + json);
        }

        @Override
        public void onCompleted(String json) {
            // Tests wait on the prefix "completed " with its trailing space, and that prefix does
            // not match "completedWith".
            events.add("completed " + json);
        }

        @Override
        public void onError(String json) {
            events.add("error " + json);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Download state is cleared before each test, because the controller test shows that a
        // finished batch is remembered and would otherwise complete without downloading.
        freshDownloads();
        server = new TestFileServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void batchDownloadsEveryItemWithThrottledProgressAndReportsItsStatus() throws Exception {
        String tasks = tasks("/b1.bin", 8_000, "/b2.bin", 12_000);
        // 60_000 is the progress interval that the throttling comment below relies on. The batch
        // is 20 KB and finishes well inside one interval.
        DownloadBatchBridge batch = new DownloadBatchBridge(listener, 60_000, 2, true);
        batch.start(tasks);
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("completed ")));

        // Progress is throttled to one report per minute: only the first one got through.
        assertEquals(1, events.stream().filter(e -> e.startsWith("progress ")).count());
        assertTrue(events.toString(), events.contains("completed {\"status\":1}"));
        assertTrue(events.toString(), events.contains("completedWith 20000"));

        // formatQuery is called after completion, so every item in it carries its final state.
        JSONObject query = new JSONObject(DownloadBatchBridge.ResponseFormatter.formatQuery(tasks));
        assertEquals(1, query.getInt("status"));
        // getJSONObject(1) is the second task, whose Index is 2 because tasks() numbers from 1. A
        // finished item is expected to show TaskStatus 4 and Progress 100.
        JSONObject item = query.getJSONArray("taskArray").getJSONObject(1);
        assertEquals(2, item.getInt("Index"));
        assertEquals(new JSONArray(tasks).getJSONObject(1).getString("Url"), item.getString("Url"));
        assertEquals(4, item.getInt("TaskStatus"));
        assertEquals(100, item.getInt("Progress"));
        assertEquals(12_000, item.getLong("ExpectedSize"));
        assertEquals("{\"status\":1}", DownloadBatchBridge.ResponseFormatter.formatFull(tasks));
    }

    @Test
    public void batchStartedAfterAPauseDownloadsToTheEnd() throws Exception {
        String tasks = tasks("/p1.bin", 8_000);
        // An interval of 0 turns off throttling. pause runs before any start, to show that it
        // calls back at once and does not block a later start.
        DownloadBatchBridge batch = new DownloadBatchBridge(listener, 0, 1, false);
        batch.pause(() -> events.add("paused"));
        // The list is checked with no wait, so the pause callback must have run synchronously.
        assertEquals(List.of("paused"), events);
        batch.start(tasks);
        waitUntil(() -> events.contains("completed {\"status\":1}"));
        assertTrue(events.toString(), events.contains("completed {\"status\":1}"));
    }

    @Test
    public void failedItemReportsItsIndexAndErrorCode() throws Exception {
        String tasks = tasks("/ok.bin", 4_000, "/missing.bin", 4_000);
        // The server answers the second path with 404, so that item fails after the first one
        // succeeds.
        server.fail("/missing.bin", 404);
        new DownloadBatchBridge(listener, 0, 1, false).start(tasks);
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("error ")));

        String error = events.stream().filter(e -> e.startsWith("error ")).findFirst().get();
        // substring(6) strips the five-letter "error" tag and its space, which leaves the JSON
        // payload.
        JSONObject json = new JSONObject(error.substring(6));
        assertEquals(2, json.getInt("status"));
        assertEquals(2, json.getInt("Index"));
        assertEquals("HTTP_ERROR", json.getString("ErrorCode"));
    }

    @Test
    public void controllerHoldsTheKeepAliveServiceAndReplaysTheResult() throws Exception {
        List<String> statuses = new CopyOnWriteArrayList<>();
        // The factory supplies the TaskHandle.Events for each run. It records "status percent"
        // pairs, and it records "cancel" when the handle is torn down.
        TorriMexController.Config config = new TorriMexController.Config().intervalMs(0)
                .factory(activity -> new TaskHandle.Events() {
                    @Override
                    public void onStatus(String itemKey, int status, int percent, String result) {
                        statuses.add(status + " " + percent);
                    }

                    @Override
                    public void onMessage(String type, String payloadJson) {
                    }

                    @Override
                    public void cancel() {
                        statuses.add("cancel");
                    }
                });
        TorriMexController controller = new TorriMexController(listener, config);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String tasks = tasks("/c1.bin", 9_000);
        controller.start(activity, tasks);
        assertTrue(controller.isActive());
        waitUntil(() -> events.contains("completed {\"status\":1}"));
        // The cancel is reported separately from the completed callback, so it needs its own wait.
        waitUntil(() -> statuses.contains("cancel"));
        assertTrue(statuses.toString(), statuses.contains("cancel"));

        // The handle took the keep-alive service for the run and gave it back with its notification.
        Intent acquire = shadowOf(app).getNextStartedService();
        Intent release = shadowOf(app).getNextStartedService();
        assertEquals("com.selteto.common.download.unity.action.ACQUIRE", acquire.getAction());
        assertEquals("com.selteto.common.download.unity.action.RELEASE_REMOVE", release.getAction());
        // Robolectric does not run started services by itself, so the ACQUIRE intent is fed into a
        // newly built service to inspect the foreground notification it posts.
        BackgroundDownloadKeepAliveService service = Robolectric.buildService(
                BackgroundDownloadKeepAliveService.class, acquire).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        Notification shown = shadow.getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals("下载资源中...", shown.extras.getString(Notification.EXTRA_TITLE));
        // Feeding RELEASE_REMOVE to the same instance must stop the foreground state and mark the
        // notification for removal.
        service.onStartCommand(release, 0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());

        // Replay of the last state, and a finished batch completes at once without a download.
        events.clear();
        // restoreState replays the last stored result to the listener, which gives exactly one
        // completed event.
        controller.restoreState();
        assertEquals(List.of("completed {\"status\":1}"), events);
        // This is the request count before the restart. It must stay the same, because the
        // finished tasks are completed without any download.
        int requests = server.requests.size();
        controller.start(activity, tasks);
        assertEquals(List.of("completed {\"status\":1}", "completed {\"status\":1}"), events);
        assertEquals(requests, server.requests.size());
        assertFalse(controller.isActive());
    }

    @Test
    public void errorInTheBackgroundWaitsAndTheRestRestartsInTheForeground() throws Exception {
        String tasks = tasks("/f1.bin", 6_000, "/f2.bin", 6_000);
        server.fail("/f2.bin", 404);
        // backgroundAllowed lets the run start while the activity is already stopped.
        TorriMexController controller = new TorriMexController(listener,
                new TorriMexController.Config().backgroundAllowed(true).retryCount(1).intervalMs(0));
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The activity is paused and stopped before start, so the controller begins in the
        // background case.
        screen.pause().stop();
        controller.start(screen.get(), tasks);
        waitUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("/f2.bin")));
        // After the failing request has been made, this grace period checks that no error or
        // completion is reported while the run is in the background.
        Thread.sleep(300);
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error") || e.startsWith("completed")));

        // Status 0 lets the path succeed again, as the completion that follows shows.
        server.fail("/f2.bin", 0);
        screen.start().resume();
        waitUntil(() -> events.contains("completed {\"status\":1}"));
        assertTrue(events.toString(), events.contains("completed {\"status\":1}"));
        // f1 was fetched once, so resuming in the foreground downloaded only the part that had not
        // finished.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/f1.bin")).count());
    }

    /** A JSON task array: path and size pairs, Index 1, 2... with their SHA-256. */
    private String tasks(Object... pathsAndSizes) throws Exception {
        JSONArray array = new JSONArray();
        // Arguments come in path and size pairs, so i steps by 2 and i / 2 + 1 numbers the tasks.
        // For example, four arguments give Index 1 and Index 2.
        for (int i = 0; i < pathsAndSizes.length; i += 2) {
            String path = (String) pathsAndSizes[i];
            byte[] data = bytes((Integer) pathsAndSizes[i + 1]);
            // The Url is whatever serve returns for the path. The third argument is the path
            // without its leading slash, wrapped in quotes.
            array.put(new JSONObject().put("Index", i / 2 + 1)
                    .put("Url", server.serve(path, data, "\"" + path.substring(1) + "\""))
                    .put("ExpectedSize", data.length).put("ExpectedHash", hex("SHA-256", data)));
        }
        return array.toString();
    }
}
