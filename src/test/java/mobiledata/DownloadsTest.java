/*
 * Tests MobileDataDownloader, which looks at the active network before a batch download: on
 * cellular it shows a confirmation dialog first, on Wi-Fi it starts at once. setUp resets the
 * download state, serves a 50 000-byte file from TestFileServer and builds the task JSON array
 * that the downloader and the "backgroundDownload" extend both take. The listener records
 * progress, completion and error as strings. network() sets the shadow ConnectivityManager's
 * capabilities for the active network, and server.requests shows whether any fetch was made.
 */
package mobiledata;

import static app.download.DownloadsTest.bytes;
import static app.download.DownloadsTest.freshDownloads;
import static app.download.DownloadsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import app.download.TestFileServer;
import app.torrimex.DownloadBatchBridge;
import app.torrimex.Listener;
import app.torrimex.TorriMexController;

import callback.EventSink;
import com.welnevia.BambooCore;
import com.welnevia.BambooViewIds;
import com.welnevia.WelneVia;

import java.lang.reflect.Field;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The game's background download: asks before using mobile data, then downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private TestFileServer server;
    private Activity activity;
    private MobileDataDownloader downloader;
    private String tasks;
    private String url;
    /**
     * Listener calls may come from download threads while the test reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshDownloads();
        server = new TestFileServer();
        byte[] data = bytes(50_000);
        url = server.serve("/res.pak", data, "\"r\"");
        // One task: Index 1, with ExpectedSize equal to the served byte count and Url pointing at
        // the served file.
        tasks = new JSONArray().put(new JSONObject().put("Index", 1).put("ExpectedSize", data.length)
                .put("Url", url)).toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloader = new MobileDataDownloader(new Listener() {
            @Override
            public void onProgressUpdated(String json, DownloadBatchBridge.BatchProgress progress) {
            }

            @Override
            public void onCompletedWithProgress(String json, DownloadBatchBridge.BatchProgress progress) {
            }

            @Override
            public void onProgress(String json) {
                events.add("progress");
            }

            @Override
            public void onCompleted(String json) {
                events.add("completed " + json);
            }

            @Override
            public void onError(String json) {
                events.add("error " + json);
            }
        }, new TorriMexController.Config().intervalMs(0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gameDownloadAsksBeforeUsingMobileDataThenDownloads() throws Exception {
        // Resets both singletons so that the extends listener below lands on fresh instances.
        for (Class<?> type : new Class<?>[]{BambooCore.class, WelneVia.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        List<String> answers = new CopyOnWriteArrayList<>();
        WelneVia.getInstance().setExtendsListener(new EventSink() {
            @Override
            public void onSuccess(String modName, String data) {
                answers.add(modName + " " + data);
            }

            @Override
            public void onFail(String modName, String msg) {
                answers.add("fail " + msg);
            }
        });
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // On cellular the extend call must fetch nothing until the prompt is confirmed, which the
        // empty request list checks.
        BambooCore.getInstance().callExtend(activity, "backgroundDownload", tasks);
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(BambooViewIds.bamboo_core_dialog_content))
                .getText().toString().contains("当前网络环境为移动网络"));
        assertTrue(server.requests.isEmpty());

        // Confirming starts the download; the extend answers status 1 once it completes, after
        // exactly one request to the server.
        prompt.findViewById(BambooViewIds.bamboo_core_dialog_confirm).performClick();
        waitUntil(() -> answers.contains("backgroundDownload {\"status\":1}"));
        assertEquals(1, server.requests.size());
        assertEquals("backgroundDownload {\"status\":1}", answers.get(answers.size() - 1));
    }

    @Test
    public void resumeReplaysTheLastResult() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // On Wi-Fi there is no prompt, and a finished download is reported as completed with
        // status 1.
        downloader.startDownload(activity, tasks);
        waitUntil(() -> events.contains("completed {\"status\":1}"));

        events.clear();
        // resumeAsync replays only the last result: a single completed event and no progress.
        downloader.resumeAsync();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("completed {\"status\":1}"), events);
    }

    @Test
    public void exitOnThePromptCancelsAndClosesTheGame() throws Exception {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        downloader.startDownload(activity, tasks);
        ShadowLooper.idleMainLooper();
        // The prompt's cancel button exits: the activity finishes, and no download or listener
        // event follows.
        ShadowDialog.getLatestDialog().findViewById(BambooViewIds.bamboo_core_dialog_cancel).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // The pause gives any stray download thread time to show itself before the request list is
        // checked.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void onWifiItDownloadsAtOnceAndCancelStopsIt() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // Each chunk is delayed by 50 ms so the transfer is still running when cancel is called.
        server.chunkDelayMs = 50;
        downloader.startDownload(activity, tasks);
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowDialog.getLatestDialog());
        waitUntil(() -> !server.requests.isEmpty());

        // Events are cleared after cancel; 800 ms later nothing new may have arrived, and the
        // database row for url holds status 3.
        downloader.cancel();
        events.clear();
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.isEmpty());
        assertEquals(3, app.download.DownloadDatabase.getInstance().findByUrl(url).status);
    }

    /**
     * Gives the current active network capabilities with only the given transport.
     */
    private void network(int transport) {
        ConnectivityManager manager = activity.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
