package app.eventstore

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import log.Logger
import org.json.JSONObject

/**
 * Stores the open SDK's tracking events in the common_event table and uploads them in packs
 * through SendWorker, on one background thread. A run is scheduled after each stored event and
 * after each pack result, with the worker's back-off delay (reset by a success).
 */
class EventEngine @JvmOverloads constructor(
    context: Context,
    val initConfig: InitConfig,
    trackerConfig: OpenTrackerConfig = OpenTrackerConfig()
) {

    /** What the host gives the tracker: app id, user id, upload URL and whether uploads are off. */
    class InitConfig @JvmOverloads constructor(
        private val appId: String,
        val userUniqueId: Lazy<String>,
        val uploadUrl: String = UPLOAD_URL,
        val uploadDisabled: Boolean = false
    ) {
        fun getAppId(): String = appId
    }

    /** Settings kept between runs: the last send interval the tracker was told to use. */
    class Settings(private val prefs: SharedPreferences) {
        fun getLastSeenTime(): Long = prefs.getLong("last_seen_time", 0L)
    }

    /** The OpenTrackerConfig values under the names SendWorker uses. */
    class SendConfig(
        val eventsPerPack: Int,
        val packsPerSend: Int,
        val sendInterval: Long,
        val minInterval: Long,
        val maxInterval: Long,
        val defaultInterval: Long
    )

    val context: Context = context.applicationContext ?: context

    val eventDatabase: Lazy<OpenEventDatabase> = lazy {
        OpenEventDatabase(this.context, initConfig.getAppId(), "open_event_${initConfig.getAppId()}.db", trackerConfig)
    }

    private val settings = Settings(this.context.getSharedPreferences("open_event_settings", Context.MODE_PRIVATE))

    private val sendConfig = SendConfig(
        eventsPerPack = trackerConfig.packContainEventMaxCount,
        packsPerSend = trackerConfig.queryPackEventCount,
        sendInterval = trackerConfig.sendWorkerRetryIntervalMills,
        minInterval = trackerConfig.sendWorkerMinIntervalMills,
        maxInterval = trackerConfig.sendWorkerMaxIntervalMills,
        defaultInterval = trackerConfig.sendWorkerIntervalMills
    )

    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "open-event-engine").apply { isDaemon = true }
    }

    private var scheduled: ScheduledFuture<*>? = null

    private val worker = SendWorker(this, "open_event_sender")

    private val packListener = PackEventMonitor.Listener { name, _ -> onPackEvent(name) }

    init {
        PackEventMonitor.instance.addListener(packListener)
    }

    fun getSettings(): Settings = settings

    fun getConfig(): SendConfig = sendConfig

    /** Stores the event, then schedules an upload run. */
    fun track(eventName: String, params: JSONObject?) {
        val event = CommonEvent(eventName, params?.toString())
        event.appId = initConfig.getAppId()
        executor.execute {
            if (eventDatabase.value.insert(event)) {
                schedule()
            }
        }
    }

    /** Stops scheduling uploads; stored events stay for a later engine. */
    fun close() {
        PackEventMonitor.instance.removeListener(packListener)
        executor.shutdownNow()
        if (eventDatabase.isInitialized()) {
            eventDatabase.value.dbHelper.close()
        }
    }

    /** A success resets the back-off; a failure moves it on. Either way the next run is scheduled. */
    private fun onPackEvent(name: String) {
        when (name) {
            "send_success" -> worker.attempt = 0
            "send_fail" -> worker.attempt++
            else -> return
        }
        schedule()
    }

    /** One run pending at a time; none while uploads are disabled. */
    @Synchronized
    private fun schedule() {
        if (!worker.supportsBatch() || executor.isShutdown) {
            return
        }
        val pending = scheduled
        if (pending != null && !pending.isDone && pending.getDelay(TimeUnit.MILLISECONDS) > 0) {
            return
        }
        val delay = worker.nextDelay()
        scheduled = executor.schedule({
            try {
                worker.isAcceptable("schedule")
            } catch (e: Throwable) {
                Logger.errorWithThrowable("EventEngine", "send run failed", e)
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    companion object {
        const val UPLOAD_URL = "https://open.douyin.com/api/douyin/v1/client_event/upload_event/"
    }
}
