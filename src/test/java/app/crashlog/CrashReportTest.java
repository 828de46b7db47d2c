/*
 * Robolectric tests of error reporting once the analytics have started. They cover a crash on a
 * new thread, uploads to /log/error on GameServerStub, a disk cache for failed uploads, an
 * ErrorReportRuntime registered later, and analytics events for HTTP and client errors. setUp
 * installs a default uncaught handler that only records throwables, so the tests can check that
 * the crash handler installed at start passes each crash on exactly once. tearDown restores the
 * original handler and stops the server.
 */
package app.crashlog;

import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static com.welnevia.AnalyticsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.cps.CrashReporter;
import app.errorreport.ErrorReportConfig;
import app.errorreport.ErrorReportManager;
import app.errorreport.ErrorReportRuntime;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.welnevia.AnalyticsTest;

import http.HttpRequests;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServerStub;

/**
 * Crash and error reports once the agreement started error reporting: the crash handler, the
 * error-log upload with its disk cache, the error report runtime and the network error events.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private GameServerStub server;
    private Application app;
    private Activity activity;
    private Thread.UncaughtExceptionHandler original;
    /**
     * A thread-safe list, because the recording handler runs on the crashing thread while the
     * asserts read the list on the test thread.
     */
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        app = RuntimeEnvironment.getApplication();
        AnalyticsTest.freshAnalytics(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Saved before it is replaced, so tearDown can put it back and later tests are not left
        // with the recording handler.
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before startSdk, so the crash handler installed there can pass crashes on to this
        // recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    private Thread crash(String message) {
        // A throw that nothing catches on a fresh thread goes to the default uncaught handler,
        // which is how these tests reach CrashHandler.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        return thread;
    }

    /** The error log the server received from this module that tells of the text, or null
     *  (entries cached by an earlier test may arrive too). */
    private Map<String, String> log(String module, String text) {
        // Scans every body received so far; matching both the module and a text fragment keeps
        // entries cached by other tests out of the result.
        for (Map<String, String> log : server.received("/log/error")) {
            if (module.equals(log.get("zz_module")) && String.valueOf(log.get("zz_msg")).contains(text)) {
                return log;
            }
        }
        return null;
    }

    @Test
    public void crashIsUploadedThenPassedOnOnce() throws Exception {
        AnalyticsTest.startSdk(app, activity);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        Thread thread = crash("boom-12");
        // Waits for the upload first; the join then lets the handler finish passing the crash on
        // before passedOn is checked.
        waitFor(() -> log("Crash", "boom-12") != null);
        thread.join(5000);
        Map<String, String> log = log("Crash", "boom-12");
        assertEquals("crash", log.get("zz_log_level"));
        assertEquals(model.DeviceIdProvider.getDeviceId(), log.get("zz_device_id"));
        assertEquals(1, passedOn.size());
        assertEquals("boom-12", passedOn.get(0).getMessage());
    }

    @Test
    public void failedUploadIsCachedOnDiskAndSentAfterTheNextSuccess() throws Exception {
        AnalyticsTest.startSdk(app, activity);
        // With the server stopped the crash upload fails, and the asserts below expect the entry
        // in the CommonLog file in the cache dir.
        server.stop();
        crash("offline-crash").join(5000);
        // The condition is never true, so waitFor runs to its limit; here it only gives the failed
        // upload time to be written to disk.
        waitFor(() -> false);
        String cached = new String(Files.readAllBytes(new File(app.getCacheDir(), "CommonLog").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(cached, cached.contains("offline-crash"));
        assertEquals(1, passedOn.size());

        // A new server on the same port. The next successful upload is expected to send the cached
        // crash as well, so both entries are awaited.
        server = GameServerStub.start(18765);
        ErrorReporter.reportError("Pay", "init", "second error");
        waitFor(() -> log("Pay", "second") != null && log("Crash", "offline-crash") != null);
        assertEquals("init", log("Pay", "second").get("zz_tag"));
        assertNotNull(log("Crash", "offline-crash"));
    }

    @Test
    public void runtimeRegisteredLaterGetsTheAgreementConfig() throws Exception {
        AnalyticsTest.startSdk(app, activity);
        List<String> calls = new CopyOnWriteArrayList<>();
        ErrorReportManager.registerRuntime(new ErrorReportRuntime() {
            @Override
            public boolean isPreInitialized() {
                return false;
            }

            @Override
            public void preInitialize(Context context, ErrorReportConfig config) {
                calls.add("pre dev=" + config.isDev() + " overseas=" + config.isOverseas());
            }

            @Override
            public void initialize(Context context) {
                calls.add("init");
            }
        });
        // Both calls happen during registerRuntime, since the assert follows it directly; both
        // flags are false in the config from this start.
        assertEquals("[pre dev=false overseas=false, init]", calls.toString());
    }

    @Test
    public void networkAndClientErrorsBecomeAnalyticsEvents() throws Exception {
        ThinkingAnalyticsSDK ta = AnalyticsTest.startSdk(app, activity);
        // The unknown path gets a 404 from GameServerStub, which the asserts below expect to turn
        // into a bamboo_network_error event.
        HttpRequests.forUrl("http://127.0.0.1:18765/no/such/path").execute();
        waitFor(() -> find(ta, "track", "bamboo_network_error") != null);
        JSONObject error = find(ta, "track", "bamboo_network_error").properties;
        assertEquals(404, error.getInt("http_code"));
        assertEquals("/no/such/path", error.getString("request_path"));
        assertTrue(error.getString("log_id").startsWith("android_"));

        // This event is looked up without waitFor, so it is expected to be recorded by the time
        // reportClientError returns.
        CrashReporter.reportClientError("loginMobileError", "bad code");
        JSONObject client = find(ta, "track", "bamboo_client_error").properties;
        assertEquals("loginMobileError", client.getString("error_type"));
        assertEquals("bad code", client.getString("error_description"));
    }
}
