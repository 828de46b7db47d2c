/*
 * Keeps at most one unfinished share per channel and makes sure its caller hears exactly one
 * outcome. open registers a PendingShare, which is itself a ShareCallback, and starts watching the
 * launching activity's lifecycle and a ten-minute timeout. find and acquireCallback let later
 * result handlers locate the share by channel and alias. The first of success, failure, cancel,
 * timeout, return without a callback, or activity destruction wins: it removes the entry and calls
 * the wrapped callback. Queued cache deletions and URI revocations run only after that, once any
 * deferred cleanup ends, plus another thirty seconds.
 */
package app.share

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.account.ShareCallback
import log.Logger
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal object ShareRegistry {

    private const val LOG_TAG = "PendingShareRegistry"
    /**
     * Ten minutes, counted from startWatching and restarted by every markArmed.
     */
    private const val SHARE_TIMEOUT_MILLIS = 600_000L
    /**
     * Grace period after the sharing activity resumes without an outcome.
     */
    private const val SHARE_CALLBACK_GRACE_MILLIS = 1_500L
    /**
     * Twenty-four hours: the upper bound on keeping the lifecycle watcher alive for deferred
     * cleanup.
     */
    private const val SHARE_CLEANUP_TIMEOUT_MILLIS = 86_400_000L
    /**
     * Thirty seconds that every queued file or URI action waits after being scheduled.
     */
    private const val SHARE_FILE_GRANT_RELEASE_MILLIS = 30_000L

    /**
     * Every timer and every off-main-thread delivery is posted here, so all of them run on the
     * main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by channel. An entry leaves through removePending when its share delivers; open may
     * also overwrite an entry that is already finished.
     */
    private val pending = ConcurrentHashMap<String, PendingShare>()

    fun open(
        activity: Activity,
        channel: String,
        callback: ShareCallback?,
        requestAlias: String? = null,
    ): PendingShare {
        // Reusing an existing PendingShare registers and watches nothing new; it only gains the
        // alias.
        if (callback is PendingShare) {
            requestAlias?.takeIf { it.isNotBlank() }?.let(callback::addAlias)
            return callback
        }
        val share = PendingShare(
            id = "share-${UUID.randomUUID()}",
            channel = channel,
            activity = activity,
            initialCallback = callback,
        )
        // The random id is already the share's first alias, so requestAlias adds a second name.
        requestAlias?.takeIf { it.isNotBlank() }?.let(share::addAlias)
        var shouldWatch = false
        // The check and the insert sit under one lock, so two concurrent opens on the same channel
        // cannot both register.
        synchronized(pending) {
            val existing = pending[channel]
            if (existing == null || existing.isFinished) {
                pending[channel] = share
                shouldWatch = true
            }
        }
        // Only one unfinished share per channel; a second one is cancelled right away.
        if (shouldWatch) {
            share.startWatching()
        } else {
            // The rejected share is never stored or watched; onCancel finishes it at once and
            // cancels its initialCallback.
            share.onCancel()
        }
        return share
    }

    /**
     * Returns the channel's live share only when no alias is requested or the alias matches. For
     * example, " a " matches a share given alias "a", because hasAlias trims.
     */
    fun find(channel: String, requestAlias: String?): PendingShare? =
        pending[channel]
            ?.takeIf { !it.isFinished }
            ?.takeIf { share -> requestAlias.isNullOrBlank() || share.hasAlias(requestAlias) }

    /**
     * Chooses which callback a result handler should notify. A live matching share comes first. If
     * the channel has a live share but the requested alias is not one of its aliases, the result
     * is null, so that share is left unfinished. Otherwise a passed PendingShare is returned only
     * if the alias matches, and any other callback is wrapped to fire at most once.
     */
    fun acquireCallback(
        channel: String,
        requestAlias: String? = null,
        callback: ShareCallback?,
    ): ShareCallback? {
        find(channel, requestAlias)?.let { return it }
        val existing = pending[channel]
        if (existing != null && !existing.isFinished && !requestAlias.isNullOrBlank()) {
            return null
        }
        return when (callback) {
            is PendingShare -> callback.takeIf {
                requestAlias.isNullOrBlank() || it.hasAlias(requestAlias)
            }

            null -> null
            else -> OnceShareCallback(callback)
        }
    }

    private fun removePending(share: PendingShare) {
        // The two-argument remove drops the entry only while it still maps to this share, so a
        // newer share on the same channel survives.
        pending.remove(share.channel, share)
    }

    /**
     * Forwards only the first of onSuccess, onFail or onCancel. Exceptions from the delegate are
     * logged, not rethrown.
     */
    private class OnceShareCallback(
        private val delegate: ShareCallback,
    ) : ShareCallback {
        private val invoked = AtomicBoolean(false)

        override fun onSuccess() = runOnce { delegate.onSuccess() }

        override fun onFail(code: Int, message: String?) = runOnce { delegate.onFail(code, message) }

        override fun onCancel() = runOnce { delegate.onCancel() }

        private fun runOnce(block: () -> Unit) {
            if (!invoked.compareAndSet(false, true)) return
            try {
                block()
            } catch (throwable: Throwable) {
                Logger.warnWithThrowable(LOG_TAG, "share callback threw", throwable)
            }
        }
    }

    /**
     * One share attempt. Once finished flips, every further callback is ignored and logged. armed
     * and paused are plain fields, written by markArmed and the lifecycle callbacks.
     */
    internal class PendingShare internal constructor(
        val id: String,
        val channel: String,
        activity: Activity,
        initialCallback: ShareCallback?,
    ) : ShareCallback {

        private val finished = AtomicBoolean(false)
        private var armed = false
        private var paused = false
        /**
         * True while cleanup actions must wait until the user comes back to the app.
         * completeSuccess and enableCleanupIfReady set it; finishCleanup clears it.
         */
        private val deferredCleanup = AtomicBoolean(false)
        /**
         * Set once the queued actions have been scheduled; actions added after that schedule
         * themselves.
         */
        private val flushed = AtomicBoolean(false)
        /**
         * Holds the activity weakly, so the share does not keep it alive. Lifecycle events are
         * matched to it by identity.
         */
        private val activityRef = WeakReference(activity)
        /**
         * Captured up front so the watcher can still be unregistered after the activity is gone.
         */
        private val application: Application = activity.application
        private val callback = AtomicReference(initialCallback)
        /**
         * Always contains id, so a share can be found by its own id.
         */
        private val aliases = ConcurrentHashMap.newKeySet<String>().apply { add(id) }
        private val extras = ConcurrentHashMap<String, Any>()
        private val pendingCallbacks = CopyOnWriteArrayList<() -> Unit>()
        /**
         * These tasks are kept as fields so removeCallbacks can cancel the exact instances that
         * were posted.
         */
        private val timeoutTask = Runnable { onResultTimeout() }
        private val resultTimeoutTask = Runnable { onReturnWithoutCallback() }
        private val cleanupTimeoutTask = Runnable { onCleanupTimeout() }

        val isFinished: Boolean
            get() = finished.get()

        private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

        fun addAlias(alias: String) {
            // Trims the alias and ignores blank ones; duplicates collapse because this is a set.
            val normalized = alias.trim()
            if (normalized.isNotEmpty()) {
                aliases.add(normalized)
            }
        }

        fun hasAlias(alias: String): Boolean = aliases.contains(alias.trim())

        /**
         * Arming lets a later pause of the sharing activity count, and the ten-minute timeout
         * restarts from this call. Does nothing once finished.
         */
        fun markArmed() {
            if (finished.get()) return
            armed = true
            mainHandler.removeCallbacks(timeoutTask)
            mainHandler.postDelayed(timeoutTask, SHARE_TIMEOUT_MILLIS)
        }

        fun putExtra(key: String, value: Any) {
            extras[key] = value
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> getExtra(key: String): T? = extras[key] as? T

        /**
         * Setting deferredCleanup before reporting keeps the watcher registered, so queued actions
         * wait for a pause followed by a resume, or for 24 hours. markArmed makes that pause count
         * even though the share is already finished.
         */
        fun completeSuccess() {
            deferredCleanup.set(true)
            markArmed()
            onSuccess()
        }

        /**
         * Reports code -1 only while no outcome has been delivered, so no duplicate warning is
         * logged.
         */
        fun failIfPending(message: String) {
            if (!finished.get()) {
                onFail(-1, message)
            }
        }

        /**
         * The file stays in place until the outcome, any deferred cleanup and the thirty-second
         * delay have passed.
         */
        fun deleteCacheOnFinish(file: File) =
            deferUntilPending { deleteCacheFile(file) }

        fun revokeUriOnFinish(context: Context, uri: Uri) {
            // Using the application context keeps the queued revoke from holding the activity.
            val appContext = context.applicationContext
            deferUntilPending { revokeUriGrant(appContext, uri) }
        }

        /**
         * open calls this only for the share that won its channel. It registers app-wide lifecycle
         * callbacks and starts the ten-minute timeout.
         */
        fun startWatching() {
            lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

                override fun onActivityStarted(activity: Activity) = Unit

                override fun onActivityResumed(activity: Activity) {
                    // A resume after a pause marks the user's return. While cleanup is deferred,
                    // any activity resuming ends it; otherwise only the sharing activity resuming
                    // before an outcome starts the grace timer.
                    if (paused && deferredCleanup.get()) {
                        finishCleanup()
                    } else if (activity === activityRef.get() && paused && !finished.get()) {
                        // Coming back without a result: give the SDK a short grace period to report.
                        mainHandler.removeCallbacks(resultTimeoutTask)
                        mainHandler.postDelayed(
                            resultTimeoutTask,
                            SHARE_CALLBACK_GRACE_MILLIS,
                        )
                    }
                }

                override fun onActivityPaused(activity: Activity) {
                    // A pause counts only for the sharing activity once it is armed. It still
                    // counts after finishing while cleanup is deferred, so a success reported
                    // before the user left still waits for their return.
                    if (activity === activityRef.get() && armed && (!finished.get() || deferredCleanup.get())) {
                        paused = true
                    }
                }

                override fun onActivityStopped(activity: Activity) = Unit

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

                override fun onActivityDestroyed(activity: Activity) {
                    // Destroying the sharing activity before any outcome fails the share with -4.
                    // If the user had already left, cleanup is deferred first, so files remain
                    // until a resume or the cleanup timeout.
                    if (activity === activityRef.get() && !finished.get()) {
                        enableCleanupIfReady()
                        failPending()
                    }
                }
            }
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            mainHandler.postDelayed(timeoutTask, SHARE_TIMEOUT_MILLIS)
        }

        override fun onSuccess() {
            deliver { it?.onSuccess() }
        }

        override fun onFail(code: Int, message: String?) {
            deliver { it?.onFail(code, message) }
        }

        override fun onCancel() {
            deliver { it?.onCancel() }
        }

        private fun deliver(action: (ShareCallback?) -> Unit) {
            // The single exit point for every outcome: compareAndSet lets the first caller win,
            // whatever thread it is on.
            if (!finished.compareAndSet(false, true)) {
                Logger.warn(
                    LOG_TAG,
                    "duplicate share callback ignored: channel=$channel, id=$id",
                )
                return
            }
            removePending(this)
            mainHandler.removeCallbacks(timeoutTask)
            mainHandler.removeCallbacks(resultTimeoutTask)
            // With deferred cleanup the lifecycle watcher stays registered until the
            // activity resumes or the cleanup timeout fires.
            if (deferredCleanup.get()) {
                mainHandler.removeCallbacks(cleanupTimeoutTask)
                mainHandler.postDelayed(
                    cleanupTimeoutTask,
                    SHARE_CLEANUP_TIMEOUT_MILLIS,
                )
            } else {
                unregisterLifecycle()
            }
            // getAndSet(null) gives the callback to this delivery alone and drops the share's
            // reference to it.
            val target = callback.getAndSet(null)
            val task = Runnable {
                try {
                    action(target)
                } catch (throwable: Throwable) {
                    Logger.warnWithThrowable(
                        LOG_TAG,
                        "share callback threw: channel=$channel, id=$id",
                        throwable,
                    )
                }
                // Without deferred cleanup, queued actions are scheduled right after the callback;
                // otherwise finishCleanup schedules them later.
                if (!deferredCleanup.get()) {
                    flushPending()
                }
            }
            // On the main thread the callback runs before deliver returns; from any other thread
            // it is posted.
            if (Looper.myLooper() === Looper.getMainLooper()) {
                task.run()
            } else {
                mainHandler.post(task)
            }
        }

        private fun failPending() {
            deliver { it?.onFail(-4, null) }
        }

        private fun enableCleanupIfReady() {
            // Defers cleanup only if the sharing activity paused after the share was armed.
            if (armed && paused) {
                deferredCleanup.set(true)
            }
        }

        /**
         * Fires ten minutes after startWatching or the latest markArmed if no outcome has arrived.
         */
        private fun onResultTimeout() {
            Logger.warn(LOG_TAG, "share callback timed out: channel=$channel, id=$id")
            enableCleanupIfReady()
            failPending()
        }

        /**
         * Fires 1.5 seconds after the sharing activity resumes unfinished; an outcome within that
         * window cancels it in deliver.
         */
        private fun onReturnWithoutCallback() {
            Logger.warn(
                LOG_TAG,
                "share returned without SDK callback: channel=$channel, id=$id",
            )
            failPending()
        }

        /**
         * Fires when deferred cleanup has waited 24 hours without a resume.
         */
        private fun onCleanupTimeout() {
            Logger.warn(
                LOG_TAG,
                "deferred share resource cleanup timed out: channel=$channel, id=$id",
            )
            finishCleanup()
        }

        private fun finishCleanup() {
            // compareAndSet makes cleanup run once, even if both a resume and the timeout arrive.
            if (!deferredCleanup.compareAndSet(true, false)) return
            mainHandler.removeCallbacks(cleanupTimeoutTask)
            unregisterLifecycle()
            flushPending()
        }

        private fun flushPending() {
            // Runs at most once per share, and an empty queue posts nothing. Each queued action
            // waits a further thirty seconds.
            if (!flushed.compareAndSet(false, true)) return
            if (pendingCallbacks.isEmpty()) return
            mainHandler.postDelayed(
                { runPendingCallbacks() },
                SHARE_FILE_GRANT_RELEASE_MILLIS,
            )
        }

        private fun runPendingCallbacks() {
            // Each action's failure is swallowed, so one failing action cannot stop the rest.
            pendingCallbacks.forEach { action ->
                runCatching { action() }
            }
        }

        private fun deferUntilPending(action: () -> Unit) {
            // Each action may be reached both from the flush and from its own delayed post; run it once.
            val invoked = AtomicBoolean(false)
            val onceAction = { runOnce(invoked, action) }
            pendingCallbacks.add(onceAction)
            // An action schedules itself when the flush has already happened, or when deliver's
            // flush is due but may not have run yet. In that second case both paths can reach the
            // action, and invoked lets only one run it. For example, an action added after onFail
            // on the main thread finds flushed true and runs thirty seconds later.
            if (flushed.get() || (finished.get() && !deferredCleanup.get())) {
                mainHandler.postDelayed(
                    { onceAction() },
                    SHARE_FILE_GRANT_RELEASE_MILLIS,
                )
            }
        }

        private fun runOnce(invoked: AtomicBoolean, action: () -> Unit) {
            if (invoked.compareAndSet(false, true)) action()
        }

        private fun deleteCacheFile(file: File) {
            // Paths that are missing or are not regular files are skipped silently; only a failed
            // delete of an existing file is logged.
            if (file.isFile && !file.delete()) {
                Logger.warn(LOG_TAG, "failed to delete share cache: ${file.absolutePath}")
            }
        }

        private fun revokeUriGrant(context: Context, uri: Uri) {
            try {
                // Revokes only the read grant. A failure is logged, so the remaining queued
                // actions still run.
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (throwable: Throwable) {
                Logger.warnWithThrowable(
                    LOG_TAG,
                    "revokeUriPermission failed: uri=$uri",
                    throwable,
                )
            }
        }

        private fun unregisterLifecycle() {
            lifecycleCallbacks?.let(application::unregisterActivityLifecycleCallbacks)
            // Clearing the field makes a second unregister a no-op.
            lifecycleCallbacks = null
        }
    }
}
