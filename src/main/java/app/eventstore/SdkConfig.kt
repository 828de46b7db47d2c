package app.eventstore

import log.Logger
import org.json.JSONObject

/**
 * Where the open SDK's tracking events go (OpenEventServiceImpl): into the EventEngine that
 * DouyinOpenSdkInitializer sets here when it installs the open SDK, which stores and uploads them.
 * Without one they are dropped.
 */
object SdkConfig {
    @Volatile
    private var engine: EventEngine? = null

    @JvmStatic
    fun setEngine(engine: EventEngine?) {
        this.engine = engine
    }

    @JvmStatic
    fun sendEvent(eventName: String, params: JSONObject?) {
        val current = engine
        if (current == null) {
            Logger.warn("SdkConfig", "event $eventName dropped: no event engine")
            return
        }
        current.track(eventName, params)
    }
}
