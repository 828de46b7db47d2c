/*
 * Carries out the activity-side effects the web bridge can trigger: it records one pending finish
 * event, finishes the activity later through the main handler, and passes page paths to an
 * optional listener. The pending event is the shared state here. reserveEvent sets it once, and
 * isEventConflicting compares later requests against it, so callers check for a conflict before
 * they reserve.
 */
package app.usercenter

import android.app.Activity
import android.os.Handler
import com.selteto.ui.webview.WebViewLauncher

internal class AccountActions(
    private val activity: Activity,
    private val entryUrl: String?,
    private val mainHandler: Handler,
    private val pathListener: ((String) -> Unit)? = null
) {
    /**
     * Once an event is stored, every later call returns true without running the launcher callback
     * again, whatever the arguments. The event is stored only after the callback returns true.
     */
    fun reserveEvent(eventId: String, reason: String): Boolean {
        val pending = pendingEvent
        if (pending != null) return true
        if (!WebViewLauncher.invokeCallback(activity, entryUrl)) return false
        pendingEvent = eventId to reason
        return true
    }

    fun isEventConflicting(eventId: String, reason: String): Boolean {
        val pending = pendingEvent ?: return false
        return pending.first != eventId || pending.second != reason
    }

    fun finishLater() {
        // Posts the finish rather than running it inline, so the handler finishes the activity
        // later and not inside the caller's stack.
        mainHandler.post { finishActivity() }
    }

    fun notifyPath(path: String) {
        pathListener?.invoke(path)
    }

    private fun finishActivity() {
        activity.finish()
    }

    private var pendingEvent: Pair<String, String>? = null
}
