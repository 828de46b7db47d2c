/*
 * Shows the health-game tip fragment, the pay list fragment and the cooling-off dialog on the
 * activity that a Context resolves to. Tip requests share one current session, guarded by lock: an
 * id, a mode, an age limit, a switch-account flag, a listener and an optional shown callback. A
 * new request opens a fresh session, rebinds the live fragment, or is dropped when
 * LevelOrder.isAtLeast rejects it. All display goes through the private showFragment, which adds
 * to a FragmentActivity directly or starts FragmentUIHostActivity, reporting failures as reason
 * strings. When the activity cannot show a tip yet, the fragment is parked until an activity
 * resumes.
 */
package com.selteto.ui.manager

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.account.ActivityUtils
import app.account.BackKeyListener
import app.account.SdkManager
import log.Logger
import agreement.ui.CoolingOffFragment
import agreement.ui.HealthGameTipFragment
import agreement.ui.PayFragment
import app.util2.ContextHelper
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * 入口管理：决定用户看到什么
 *
 * 负责：
 * 1. 交易和防沉迷入口的流程管理
 * 2. 对外暴露静态方法
 * 3. 内部维护当前会话的静态状态
 */
object FragmentUiManager {
    private const val TAG = "FragmentUIManager"
    /**
     * Mode values compared with requestedMode. ANTI_ADDICTION_MODE is the fallback mode when
     * activeMode is null in attachFragment and resumePendingTip. TIP_MODE is the fallback priority
     * in showHealthGameTip and the one mode whose open failure never finishes the task.
     */
    private const val ANTI_ADDICTION_MODE = 1
    private const val TIP_MODE = 2

    private val sessions = mutableMapOf<String, Any>()
    /**
     * Pay handlers keyed by the arg_pay_session_id value. Entries leave on a showFragment failure
     * or through removePayListener.
     */
    private val payListeners = mutableMapOf<String, PayFragment.PayHandler>()
    /**
     * Tip listeners by session id. A currentSessionId with an entry here is what showHealthGameTip
     * treats as a live session to reuse.
     */
    private val tipListeners = mutableMapOf<String, HealthGameTipFragment.ActionListener>()
    /**
     * One-shot callbacks, removed either when notifyHealthGameTipShown runs them or by
     * clearSession.
     */
    private val shownCallbacks = mutableMapOf<String, Runnable>()
    /**
     * Guards currentSessionId, activeMode, ageLimit, showSwitchAccount, fragmentRef, tipListeners
     * and shownCallbacks.
     */
    private val lock = Any()

    /**
     * Weak, so getCallback returns null once the listener has been garbage collected.
     */
    private var sessionCallbackRef: WeakReference<CoolingOffFragment.CoolingOffListener>? = null
    private var currentSessionId: String? = null
    private var activeMode: Int? = null
    private var ageLimit = 0
    private var showSwitchAccount = true
    /**
     * Tip fragment bound to currentSessionId. It is weak, so a collected fragment makes a reused
     * session build a new fragment.
     */
    private var fragmentRef: WeakReference<HealthGameTipFragment>? = null
    /**
     * Strong reference to the one tip fragment waiting for an activity resume; a later deferral
     * replaces it.
     */
    private var pendingFragment: HealthGameTipFragment? = null
    private var lifecycleCallback: BackKeyListener? = null

    @JvmStatic
    fun showHealthGameTip(
        context: Context,
        requestedMode: Int,
        ageLimit: Int,
        showSwitchAccount: Boolean,
        callback: Runnable?,
        listener: HealthGameTipFragment.ActionListener,
    ) {
        // Off the main thread the block is posted, so the session changes below happen after this
        // call returns.
        syncRunOnMainThread {
            var sessionId: String?
            var reusableFragment: HealthGameTipFragment?
            synchronized(lock) {
                val existingSessionId = currentSessionId
                if (!existingSessionId.isNullOrBlank() && tipListeners.containsKey(existingSessionId)) {
                    val priority = activeMode ?: TIP_MODE
                    // With activeMode null the priority defaults to TIP_MODE (2), so the request
                    // is dropped exactly when LevelOrder.isAtLeast(2, requestedMode) is false, and
                    // nothing else changes.
                    if (!LevelOrder.isAtLeast(priority, requestedMode)) {
                        Logger.info(TAG, "showHealthGameTip: ignore weaker request, activeMode=$priority, requestMode=$requestedMode")
                        sessionId = null
                        reusableFragment = null
                    } else {
                        // Reusing the session keeps its id but overwrites the mode, age limit,
                        // flag, listener and shown callback, so the live fragment is rebound
                        // rather than stacked.
                        sessionId = existingSessionId
                        activeMode = requestedMode
                        this.ageLimit = ageLimit
                        this.showSwitchAccount = showSwitchAccount
                        tipListeners[existingSessionId] = listener
                        setShownCallback(existingSessionId, callback)
                        reusableFragment = fragmentRef?.get()
                    }
                } else {
                    // No live session: a random UUID starts a new one, and no fragment can be
                    // reused.
                    val newSessionId = UUID.randomUUID().toString()
                    currentSessionId = newSessionId
                    activeMode = requestedMode
                    this.ageLimit = ageLimit
                    this.showSwitchAccount = showSwitchAccount
                    tipListeners[newSessionId] = listener
                    setShownCallback(newSessionId, callback)
                    sessionId = newSessionId
                    reusableFragment = null
                }
            }
            // A null id means the request was dropped above.
            val resolvedSessionId = sessionId ?: return@syncRunOnMainThread
            // Rebinding runs outside the lock; the fragment already on screen just takes the new
            // values.
            if (reusableFragment != null) {
                reusableFragment.bindSession(resolvedSessionId, requestedMode, ageLimit, showSwitchAccount, listener)
                return@syncRunOnMainThread
            }

            val fragment = HealthGameTipFragment.newInstance(resolvedSessionId, requestedMode, ageLimit, showSwitchAccount)
            fragment.setActionListener(listener)
            // Re-checked under the lock because clearSession can run from any thread between the
            // two synchronized blocks; a cleared or replaced session abandons the new fragment.
            val isCurrentSessionFragment = synchronized(lock) {
                if (currentSessionId == resolvedSessionId) {
                    fragmentRef = WeakReference(fragment)
                    true
                } else {
                    false
                }
            }
            if (!isCurrentSessionFragment) {
                return@syncRunOnMainThread
            }
            val activity = ContextHelper.findActivity(context)
            // Orientation is read before a possible deferral; a null activity continues so
            // showFragment reports activity_invalid through the failure handler.
            val orientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            if (activity != null && !canShowOnActivity(activity)) {
                // The fragment stays bound in fragmentRef and is opened later by resumePendingTip.
                registerLifecycleCallback(fragment)
                return@syncRunOnMainThread
            }
            openHealthGameTipFragment(context, fragment, orientation, resolvedSessionId, requestedMode)
        }
    }

    /**
     * Shows the tip fragment and, if showFragment reports a failure, ends the session and tells
     * the listener with onAction(4).
     */
    private fun openHealthGameTipFragment(
        context: Context,
        fragment: HealthGameTipFragment,
        orientation: Int,
        sessionId: String,
        fallbackMode: Int,
    ) {
        showFragment(context, fragment, false, orientation) { reason, throwable ->
            Logger.errorWithThrowable(TAG, "showHealthGameTip: open failed, reason=$reason", throwable)
            // If the fragment is still current, the live id and mode win, since a later request
            // may have changed the mode; otherwise the values captured when opening are used.
            val (openFailedSessionId, openFailedMode) = synchronized(lock) {
                if (fragmentRef?.get() === fragment) {
                    currentSessionId to (activeMode ?: fallbackMode)
                } else {
                    sessionId to fallbackMode
                }
            }
            val listener = getTipListener(openFailedSessionId)
            // Cleared before the listener runs, so a listener that requests a tip again from the
            // main thread gets a fresh session instead of the failed one.
            clearSession(openFailedSessionId)
            val callbackResult = runCatching {
                listener?.onAction(4)
            }
            callbackResult.exceptionOrNull()?.let { callbackError ->
                Logger.errorWithThrowable(TAG, "showHealthGameTip: open failed callback failed", callbackError)
            }
            // The task is finished only for modes other than TIP_MODE, and only when no listener
            // took the failure or it threw. Example: mode 1 with a null listener finishes; mode 2
            // never does.
            if (openFailedMode != TIP_MODE && (listener == null || callbackResult.isFailure)) {
                finishHealthGameTipTask(context)
            }
        }
    }

    @JvmStatic
    fun getCallback(): CoolingOffFragment.CoolingOffListener? {
        return sessionCallbackRef?.get()
    }

    @JvmStatic
    fun clearCallback() {
        // Clearing the reference also makes getCallback return null for anyone holding the old
        // WeakReference.
        sessionCallbackRef?.clear()
        sessionCallbackRef = null
    }

    @JvmStatic
    fun getTipListener(sessionId: String?): HealthGameTipFragment.ActionListener? {
        if (sessionId.isNullOrBlank()) return null
        return synchronized(lock) { tipListeners[sessionId] }
    }

    /**
     * Per-session entries are always removed. The shared fields reset only when the id is the
     * current one, so clearing a stale id leaves the live session intact.
     */
    @JvmStatic
    fun clearSession(sessionId: String?) {
        if (sessionId.isNullOrBlank()) return
        synchronized(lock) {
            tipListeners.remove(sessionId)
            shownCallbacks.remove(sessionId)
            if (currentSessionId == sessionId) {
                currentSessionId = null
                activeMode = null
                ageLimit = 0
                showSwitchAccount = true
                fragmentRef?.clear()
                fragmentRef = null
            }
        }
    }

    /**
     * PayFragment 走的是独立入口，不应该误清掉防沉迷会话。
     */
    @JvmStatic
    fun showPayList(
        context: Context,
        args: Bundle?,
        handler: PayFragment.PayHandler?,
        onFinished: Runnable?,
    ) {
        // Start time for the PayPerf cost logs, measured in elapsed-realtime milliseconds.
        val startAt = SystemClock.elapsedRealtime()
        Logger.info(TAG, "showPayList: context=${context.javaClass.name}, listener=${handler != null}")
        Logger.info(
            "PayPerf",
            "ui_manager.show_pay_list.start context=${context.javaClass.name}, listener=${handler != null}, thread=${Thread.currentThread().name}",
        )
        // Bundle copy, so the putString below does not alter the caller's args.
        val mergedArgs = Bundle(args ?: Bundle())
        // A missing or blank id becomes a random UUID. It is written back under the same key so
        // the fragment and getPayListener agree on it.
        val sessionId = mergedArgs.getString("arg_pay_session_id")
            ?.takeIf { !it.isBlank() }
            ?: UUID.randomUUID().toString()

        mergedArgs.putString("arg_pay_session_id", sessionId)
        // A null handler registers nothing, so getPayListener returns null for this session.
        handler?.let { payListeners[sessionId] = it }

        val fragment = PayFragment().apply {
            arguments = mergedArgs
            setPayHandler(handler)
        }
        Logger.info("PayPerf", "ui_manager.show_pay_list.before_show_fragment cost=${SystemClock.elapsedRealtime() - startAt}ms")
        // Only failure runs onFinished here, after dropping the handler; a successful show does
        // not call it.
        showFragment(context, fragment, false) { _, _ ->
            removePayListener(sessionId)
            onFinished?.run()
        }
        Logger.info("PayPerf", "ui_manager.show_pay_list.after_show_fragment cost=${SystemClock.elapsedRealtime() - startAt}ms")
    }

    @JvmStatic
    fun getPayListener(sessionId: String?): PayFragment.PayHandler? {
        if (sessionId.isNullOrBlank()) return null
        return payListeners[sessionId]
    }

    @JvmStatic
    fun removePayListener(sessionId: String?) {
        if (sessionId.isNullOrBlank()) return
        payListeners.remove(sessionId)
    }

    @JvmStatic
    fun showHealthTipDialog(
        context: Context,
        callback: CoolingOffFragment.CoolingOffListener?,
    ) {
        // Replaced on every call; a null callback leaves getCallback returning null.
        sessionCallbackRef = callback?.let { WeakReference(it) }
        showFragment(context, CoolingOffFragment().apply {
            setListener(callback)
        })
    }

    @JvmStatic
    fun showFragment(context: Context, fragment: Fragment) {
        showFragment(context, fragment, false, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, null)
    }

    /**
     * Always goes through FragmentUIHostActivity, whatever the activity type.
     */
    fun showFragmentForced(
        context: Context,
        fragment: Fragment,
        requestedOrientation: Int,
        onFailed: Function2<String, Throwable?, Unit>?,
    ) {
        showFragment(context, fragment, true, requestedOrientation, onFailed)
    }

    /**
     * 真正的 Fragment 展示分发：
     * 1. 能直接挂到当前 FragmentActivity 就直接挂载
     * 2. 否则走 FragmentUIHostActivity 宿主
     */
    private fun showFragment(
        context: Context,
        fragment: Fragment,
        forceHostActivity: Boolean,
        requestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        onFailed: Function2<String, Throwable?, Unit>? = null,
    ) {
        val entryStartAt = SystemClock.elapsedRealtime()
        val isPayFragment = fragment is PayFragment
        val activity = ContextHelper.findActivity(context)
        Logger.info(
            TAG,
            "showFragment(instance): context=${context.javaClass.name}, activity=${activity?.javaClass?.name}, fragment=${fragment.javaClass.name}, forceHostActivity=$forceHostActivity, thread=${Thread.currentThread().name}",
        )
        if (isPayFragment) {
            Logger.info("PayPerf", "ui_manager.show_fragment.start activity=${activity?.javaClass?.name}, thread=${Thread.currentThread().name}")
        }
        // First check runs on the calling thread; it is repeated on the UI thread because the
        // activity can finish in between.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Logger.warn(TAG, "showFragment(instance): abort because activity invalid. activity=$activity")
            if (isPayFragment) {
                Logger.info("PayPerf", "ui_manager.show_fragment.abort_activity_invalid cost=${SystemClock.elapsedRealtime() - entryStartAt}ms")
            }
            onFailed?.invoke("activity_invalid", null)
            return
        }

        runCatching {
            // runOnUiThread runs at once on the UI thread and posts otherwise, so this outer
            // runCatching only sees failures from the call itself.
            activity.runOnUiThread {
                if (isPayFragment) {
                    Logger.info("PayPerf", "ui_manager.show_fragment.on_ui cost=${SystemClock.elapsedRealtime() - entryStartAt}ms, activity=${activity.javaClass.name}")
                }

                if (activity.isFinishing || activity.isDestroyed) {
                    Logger.warn(TAG, "showFragment(instance): abort on UI thread because activity invalid. activity=$activity")
                    if (isPayFragment) {
                        Logger.info("PayPerf", "ui_manager.show_fragment.abort_activity_invalid_ui cost=${SystemClock.elapsedRealtime() - entryStartAt}ms")
                    }
                    onFailed?.invoke("activity_invalid_on_ui_thread", null)
                    return@runOnUiThread
                }

                // Pay fragments are refused once the FragmentManager has saved state, rather than
                // rerouted.
                if (isPayFragment && activity is FragmentActivity && activity.supportFragmentManager.isStateSaved) {
                    onFailed?.invoke("payment_state_saved", null)
                    return@runOnUiThread
                }

                // A tip fragment in that same saved state is rerouted to the host activity instead
                // of failing.
                val isTipFragmentVisible = fragment is HealthGameTipFragment &&
                    activity is FragmentActivity &&
                    activity.supportFragmentManager.isStateSaved

                if (forceHostActivity || activity !is FragmentActivity || isTipFragmentVisible) {
                    // Only the saved-state case gets its own reason; forced hosting and a
                    // non-FragmentActivity are both logged as force_host_activity.
                    val reason = if (isTipFragmentVisible) {
                        "fragment_manager_state_saved"
                    } else {
                        "force_host_activity"
                    }
                    Logger.info(
                        TAG,
                        "showFragment(instance): launching FragmentUIHostActivity from ${activity.javaClass.name}, reason=$reason",
                    )
                    runCatching {
                        FragmentUIHostActivity.start(activity, fragment, requestedOrientation)
                        if (isPayFragment) {
                            Logger.info("PayPerf", "ui_manager.show_fragment.start_host_activity cost=${SystemClock.elapsedRealtime() - entryStartAt}ms")
                        }
                    }.onFailure {
                        Logger.errorWithThrowable(
                            TAG,
                            "showFragment(instance): host activity start failed fragment=${fragment.javaClass.name}",
                            it,
                        )
                        if (isPayFragment) {
                            Logger.info("PayPerf", "ui_manager.show_fragment.host_start_fail cost=${SystemClock.elapsedRealtime() - entryStartAt}ms, msg=${it.message ?: ""}")
                        }
                        // Host start failures are reported as host_start.
                        onFailed?.invoke("host_start", it)
                    }
                    return@runOnUiThread
                }

                Logger.info(
                    TAG,
                    "showFragment(instance): adding fragment directly to FragmentActivity=${activity.javaClass.name}",
                )
                runCatching {
                    // Dialog fragments report dialog_show only when both the show and its fallback
                    // fail.
                    if (fragment is DialogFragment) {
                        val dialogShown = showDialogSafely(activity.supportFragmentManager, fragment)
                        if (!dialogShown) {
                            onFailed?.invoke("dialog_show", null)
                        }
                    } else {
                        val transaction = activity.supportFragmentManager.beginTransaction()
                            .add(getContainerId(activity), fragment)
                        // Tip fragments stay off the back stack, so a back press does not pop them
                        // through it.
                        if (fragment !is HealthGameTipFragment) {
                            transaction.addToBackStack(null)
                        }
                        // Tip fragments commit allowing state loss. Other fragments use commit,
                        // which throws on saved state and is reported below as commit.
                        if (fragment is HealthGameTipFragment || forceHostActivity) {
                            transaction.commitAllowingStateLoss()
                        } else {
                            transaction.commit()
                        }
                    }
                    if (isPayFragment) {
                        Logger.info("PayPerf", "ui_manager.show_fragment.commit cost=${SystemClock.elapsedRealtime() - entryStartAt}ms")
                    }
                }.onFailure {
                    Logger.errorWithThrowable(
                        TAG,
                        "showFragment(instance): commit failed fragment=${fragment.javaClass.name}",
                        it,
                    )
                    if (isPayFragment) {
                        Logger.info("PayPerf", "ui_manager.show_fragment.commit_fail cost=${SystemClock.elapsedRealtime() - entryStartAt}ms, msg=${it.message ?: ""}")
                    }
                    onFailed?.invoke("commit", it)
                }
            }
        }.onFailure {
            // Reached only when posting to the UI thread throws; failures inside the block are
            // handled by the inner runCatching calls.
            Logger.errorWithThrowable(TAG, "showFragment(instance): runOnUiThread failed fragment=${fragment.javaClass.name}", it)
            if (isPayFragment) {
                Logger.info("PayPerf", "ui_manager.show_fragment.post_ui_fail cost=${SystemClock.elapsedRealtime() - entryStartAt}ms, msg=${it.message ?: ""}")
            }
            onFailed?.invoke("post_to_ui_thread", it)
        }
    }

    @JvmStatic
    fun showHealthGameTip(
        context: Context,
        requestedMode: Int,
        ageLimit: Int,
        showSwitchAccount: Boolean,
        listener: HealthGameTipFragment.ActionListener,
    ) {
        // Passing a null callback also removes any shown callback left on a reused session.
        showHealthGameTip(context, requestedMode, ageLimit, showSwitchAccount, null, listener)
    }

    /**
     * Called with a session id once its tip is shown; it runs that session's callback at most
     * once.
     */
    fun notifyHealthGameTipShown(sessionId: String?) {
        if (sessionId.isNullOrBlank()) return
        // Removed under the lock so only one caller gets the callback; it runs outside the lock,
        // and its errors are only logged.
        val callback = synchronized(lock) {
            shownCallbacks.remove(sessionId)
        } ?: return
        runCatching { callback.run() }.onFailure {
            Logger.errorWithThrowable(TAG, "notifyHealthGameTipShown: callback failed", it)
        }
    }

    /**
     * Binds a tip fragment to the session only if the id is current and has a listener, returning
     * false otherwise. Values are snapshotted under the lock and bound outside it.
     */
    fun attachFragment(sessionId: String?, fragment: HealthGameTipFragment): Boolean {
        if (sessionId.isNullOrBlank()) return false
        val snapshot = synchronized(lock) {
            val listener = tipListeners[sessionId]
            if (currentSessionId != sessionId || listener == null) {
                return@synchronized null
            }
            fragmentRef = WeakReference(fragment)
            HealthGameTipSessionSnapshot(
                sessionId = sessionId,
                mode = activeMode ?: ANTI_ADDICTION_MODE,
                ageLimit = ageLimit,
                showSwitchAccount = showSwitchAccount,
                listener = listener,
            )
        } ?: return false
        fragment.bindSession(
            snapshot.sessionId,
            snapshot.mode,
            snapshot.ageLimit,
            snapshot.showSwitchAccount,
            snapshot.listener,
        )
        return true
    }

    /**
     * A null callback removes the old one, so a reused session never fires a callback meant for an
     * earlier request.
     */
    private fun setShownCallback(sessionId: String, callback: Runnable?) {
        if (callback == null) {
            shownCallbacks.remove(sessionId)
        } else {
            shownCallbacks[sessionId] = callback
        }
    }

    /**
     * Runs inline on the main thread; otherwise posts to the main looper and returns before block
     * has run.
     */
    private fun syncRunOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    /**
     * Keeps only the latest pending fragment and registers at most one resume listener.
     */
    private fun registerLifecycleCallback(fragment: HealthGameTipFragment) {
        pendingFragment = fragment
        if (lifecycleCallback != null) {
            return
        }
        lifecycleCallback = ActivityResumeCallback().also {
            SdkManager.getInstance().registerListener(it)
        }
    }

    /**
     * On the first resume of any activity, the pending fragment and the listener are always
     * dropped. The tip is then shown only if it is still the session's fragment with a listener
     * and the activity is alive; otherwise it is discarded.
     */
    private fun resumePendingTip(activity: Activity) {
        val fragment = pendingFragment ?: return
        val resumeSnapshot = synchronized(lock) {
            val sessionId = currentSessionId
            val listener = sessionId?.let { tipListeners[it] }
            if (fragmentRef?.get() !== fragment || sessionId.isNullOrBlank() || listener == null) {
                null
            } else {
                sessionId to (activeMode ?: ANTI_ADDICTION_MODE)
            }
        }
        pendingFragment = null
        lifecycleCallback?.let { SdkManager.getInstance().unregisterListener(it) }
        lifecycleCallback = null
        if (resumeSnapshot == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        openHealthGameTipFragment(
            activity,
            fragment,
            activity.requestedOrientation,
            resumeSnapshot.first,
            resumeSnapshot.second,
        )
    }

    /**
     * Showing is allowed when the app is in the foreground, when the activity is a resumed
     * FragmentActivity, or when SdkManager has no context.
     */
    private fun canShowOnActivity(activity: Activity): Boolean {
        if (ActivityUtils.isAppForeground()) {
            return true
        }
        if (activity is FragmentActivity && activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            return true
        }
        return SdkManager.getInstance().getContext() == null
    }

    /**
     * Sends the task to the back and finishes the activity affinity; if that throws, falls back to
     * finish() on the single activity.
     */
    private fun finishHealthGameTipTask(context: Context) {
        val activity = ContextHelper.findActivity(context) ?: return
        runCatching {
            activity.moveTaskToBack(true)
            activity.finishAffinity()
        }.onFailure {
            Logger.errorWithThrowable(TAG, "finishHealthGameTipTask: failed to finish task", it)
            runCatching { activity.finish() }
                .onFailure { finishError ->
                    Logger.errorWithThrowable(TAG, "finishHealthGameTipTask: finish failed", finishError)
                }
        }
    }

    private fun getContainerId(activity: FragmentActivity): Int {
        // Hosts that implement FragmentContainerHost choose their own container; others use the
        // content view.
        return if (activity is FragmentContainerHost) activity.fragmentContainerId else android.R.id.content
    }

    /**
     * Tries show() first. If it throws, it adds the dialog in a plain transaction, and returns
     * true if either step succeeded.
     */
    private fun showDialogSafely(
        fragmentManager: FragmentManager,
        dialog: DialogFragment,
    ): Boolean {
        val tag = dialog.javaClass.simpleName
        val showResult = runCatching {
            dialog.show(fragmentManager, tag)
        }
        showResult.exceptionOrNull()?.let {
            Logger.errorWithThrowable(TAG, "showDialogFragmentSafely: show failed fragment=${dialog.javaClass.name}", it)
        }
        if (showResult.isSuccess) {
            return true
        }
        val fallbackResult = runCatching {
            fragmentManager.beginTransaction().add(dialog, tag).commit()
        }
        fallbackResult.exceptionOrNull()?.let {
            Logger.errorWithThrowable(TAG, "showDialogFragmentSafely: fallback failed fragment=${dialog.javaClass.name}", it)
        }
        return fallbackResult.isSuccess
    }

    /**
     * Session values copied under the lock so bindSession can run without holding it.
     */
    private data class HealthGameTipSessionSnapshot(
        val sessionId: String,
        val mode: Int,
        val ageLimit: Int,
        val showSwitchAccount: Boolean,
        val listener: HealthGameTipFragment.ActionListener,
    )

    /**
     * Bridges SdkManager activity-resume events to resumePendingTip; one instance lives only while
     * a tip is pending.
     */
    private class ActivityResumeCallback : BackKeyListener() {
        override fun onActivityResumed(activity: Activity) {
            resumePendingTip(activity)
        }
    }
}
