package app.eventstore

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells listeners what happens to upload packs: "to_pack" when stored, "send_success" and
 * "send_fail" after an upload. EventEngine listens to reschedule its SendWorker.
 */
class PackEventMonitor {

    fun interface Listener {
        fun onEvent(name: String, packEvent: PackEvent)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onEvent(name: String, packEvent: PackEvent) {
        for (listener in listeners) {
            listener.onEvent(name, packEvent)
        }
    }

    companion object {
        @JvmStatic
        val instance = PackEventMonitor()
    }
}
