/*
 * Contract that a push runtime implements for LocalNotifier: start-up, alias, badge and local
 * notifications, each reporting refusal as false. Implementations supply the plain and the
 * badge-and-category overloads of sendLocalNotification; the listener overload is built on the
 * plain one.
 */
package push

import android.content.Context

/**
 * A push runtime that [LocalNotifier] forwards to, registered through
 * [LocalNotifier.register].
 */
interface BamBooCore {

    /** Initialises the runtime with the push configuration. */
    fun init(context: Context, config: FileInspector)

    /** Binds the device to an alias (the user id); false when refused. */
    fun setAlias(alias: String): Boolean

    /** Removes the bound alias; false when refused. */
    fun clearAlias(): Boolean

    /** Sets the launcher badge count; false when refused. */
    fun setBadgeCount(badgeCount: Int): Boolean

    /**
     * Schedules a local notification shown after [time] ms, with JSON extras. true means the
     * request was handed over.
     */
    fun sendLocalNotification(context: Context, id: Long, title: String, message: String, time: Long, jsonExtras: String?): Boolean

    /**
     * Same as the overload without a listener, and reports the outcome to [listener]: a refused
     * request as code -1, a handed-over one as code 0.
     */
    fun sendLocalNotification(context: Context, id: Long, title: String, message: String, time: Long, jsonExtras: String?, listener: ResultListener?): Boolean {
        // The listener hears only whether the request was handed over, not whether the
        // notification was later shown.
        val sent = sendLocalNotification(context, id, title, message, time, jsonExtras)
        // A null listener skips the report; the return value is the same either way.
        listener?.onResult(
            if (sent) PushResult(true, 0, "本地通知请求已提交") else PushResult(false, -1, "本地通知请求未提交")
        )
        return sent
    }

    /**
     * Same as the listener overload, and also sets the badge count and the sound (category) of
     * the notification when given.
     */
    fun sendLocalNotification(context: Context, id: Long, title: String, message: String, time: Long, jsonExtras: String?, badge: Int?, category: String?, listener: ResultListener?): Boolean
}
