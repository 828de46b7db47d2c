/*
 * Checks the event pipeline against a loopback HTTP server. Each event tracked through an
 * EventEngine is stored, later packed with the app id and user id and posted as JSON, and deleted
 * once the reply carries status_code 0. The /upload handler records every pack and its arrival
 * time and replies with whatever answer holds, so a test switches between accepting and refusing
 * by assigning it. start builds an engine with send intervals cut to tens of milliseconds and
 * keeps it so tearDown can close it. One test goes instead through the SDK's own setup and a
 * GameServerStub on a fixed port.
 */
package app.eventstore

import app.account.SdkManager
import com.selteto.share.provider.douyin.official.DouyinOpenSdkInitializer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.GameServerStub

/**
 * The open SDK's events: stored in the event database, packed and uploaded by SendWorker to an
 * upload server (local, any port), retried with back-off when refused; through the engine that the
 * SDK builds, uploaded to the game's server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EventStoreTest {

    private lateinit var server: HttpServer
    private val uploads = CopyOnWriteArrayList<JSONObject>()
    private val uploadTimes = CopyOnWriteArrayList<Long>()
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    @Volatile
    private var answer = """{"status_code":0}"""
    private var engine: EventEngine? = null

    @Before
    fun setUp() {
        SdkManager.getInstance().initApplication(RuntimeEnvironment.getApplication())
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/upload") { exchange ->
            uploads.add(JSONObject(String(exchange.requestBody.readBytes())))
            uploadTimes.add(System.currentTimeMillis())
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        engine?.close()
        server.stop(0)
    }

    private fun start(failLimit: Int): EventEngine {
        // All intervals are in milliseconds and kept short so sends and retries happen within the
        // waits below. deleteEventFailCount is how many refused uploads a pack gets before it is
        // deleted.
        val config = OpenTrackerConfig(
            sendWorkerIntervalMills = 50, sendWorkerMinIntervalMills = 10,
            sendWorkerMaxIntervalMills = 1000, sendWorkerRetryIntervalMills = 200,
            deleteEventFailCount = failLimit
        )
        val url = "http://127.0.0.1:${server.address.port}/upload"
        return EventEngine(RuntimeEnvironment.getApplication(), EventEngine.InitConfig("app_1", lazyOf("user_9"), url), config)
            .also { engine = it }
    }

    /**
     * Polls every 20 ms until done or the timeout, and returns without failing, so the assertions
     * after it decide the outcome.
     */
    private fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
    }

    @Test
    fun eventsAreStoredPackedAndUploaded() {
        start(failLimit = 5).track("share_success", JSONObject().put("platform", "douyin"))
        // With a 50 ms send interval, the first pack arrives well within the wait.
        waitUntil { uploads.size == 1 }
        val pack = uploads[0]
        assertEquals("user_9", pack.getString("user_unique_id"))
        assertEquals("app_1", pack.getString("app_id"))
        val event = pack.getJSONArray("events").getJSONObject(0)
        assertEquals("share_success", event.getString("event_name"))
        // event_params arrives as a JSON string, not a nested object, so it is parsed a second
        // time.
        assertEquals("douyin", JSONObject(event.getString("event_params")).getString("platform"))

        // The next event is stored and sent alone: the uploaded pack was deleted.
        engine!!.track("share_cancel", null)
        waitUntil { uploads.size == 2 }
        val events = uploads[1].getJSONArray("events")
        assertEquals(1, events.length())
        assertEquals("share_cancel", events.getJSONObject(0).getString("event_name"))
    }

    @Test
    fun openSdkEventsReachTheGameServer() {
        // Port 18765 is the same fixed port PayFlowTest uses, so the stub is stopped in finally to
        // free it.
        val gameServer = GameServerStub.start(18765)
        try {
            // The game's start reads its settings; the SDK installs the open SDK as its Douyin share does.
            SdkManager.getInstance().init(RuntimeEnvironment.getApplication())
            DouyinOpenSdkInitializer.initialize(RuntimeEnvironment.getApplication())
            for (name in listOf("share_click", "share_success", "share_cancel")) {
                OpenEventServiceImpl().sendEventV3(name, JSONObject().put("platform", "douyin"))
            }
            // Stored, then packed and sent together after the default send interval (30 s).
            val path = "/api/douyin/v1/client_event/upload_event/"
            waitUntil(45_000) { gameServer.received(path).isNotEmpty() }
            // The first pack holds all three events, and share_cancel at index 2 shows the pack
            // kept the order in which they were tracked.
            val events = JSONArray(gameServer.received(path)[0]["events"])
            assertEquals(3, events.length())
            assertEquals("share_cancel", events.getJSONObject(2).getString("event_name"))
        } finally {
            gameServer.stop()
        }
    }

    @Test
    fun refusedPackIsRetriedWithBackOffThenDropped() {
        answer = """{"status_code":1,"status_message":"refused"}"""
        // With failLimit 3 and every upload refused, the pack is sent exactly three times and then
        // deleted.
        start(failLimit = 3).track("level_up", JSONObject().put("level", 2))
        waitUntil { uploads.size == 3 }
        // 600 ms covers three retry intervals of 200 ms with no fourth upload, which shows the
        // pack was dropped, not just delayed.
        Thread.sleep(600)
        assertEquals(3, uploads.size)
        // Gaps of at least 180 ms follow the 200 ms retry interval rather than the 50 ms send
        // interval, with 20 ms allowed for timer slack.
        assertTrue(uploadTimes[1] - uploadTimes[0] >= 180)
        assertTrue(uploadTimes[2] - uploadTimes[1] >= 180)
        // Without events left, a new one is sent in a pack of its own.
        answer = """{"status_code":0}"""
        engine!!.track("level_up", JSONObject().put("level", 3))
        waitUntil { uploads.size == 4 }
        // A pack of one shows the refused level-2 event was deleted and not resent with the new
        // one.
        assertEquals(1, uploads[3].getJSONArray("events").length())
    }
}
