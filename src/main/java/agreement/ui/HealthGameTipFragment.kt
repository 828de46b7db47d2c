/*
 * Shows a full-screen, blocking tip for a play session. The tip is either an anti-addiction notice
 * or an age-limit notice. Session id, mode, age limit and the switch-account flag travel in the
 * arguments bundle, and bindTipViews reads them to choose the message and buttons. While resumed,
 * the fragment saves the window's system UI state, hides the bars and swallows back presses.
 * onDestroyView puts that state back. The first user or lifecycle action goes to the session's
 * listener, or else to a local listener. If neither exists, the app's task is sent to the
 * background and finished.
 */
package agreement.ui

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import base.BaseFragment
import com.welnevia.CutoutModeHelper
import com.selteto.ui.manager.FragmentUiManager
import dialogs.ViewScaleHelper
import log.Logger
import sdk.resources.DrawableRes
import sdk.resources.IdRes
import sdk.resources.LayoutRes
import sdk.resources.StringRes

/**
 * 防沉迷 / 年龄限制提示 Fragment。
 */
class HealthGameTipFragment : BaseFragment() {

    /**
     * Receives one of the ACTION_ codes. dispatchAction calls it at most once per fragment
     * instance.
     */
    fun interface ActionListener {
        fun onAction(action: Int)
    }

    /**
     * Kept so that onResume and bindSession can reach the inflated views. Cleared in onDestroyView
     * so nothing touches a dead view.
     */
    private var fragmentView: View? = null
    private var backCallback: OnBackPressedCallback? = null
    private var listener: ActionListener? = null
    /**
     * Set before the listener runs, so a second click or the onDestroy path cannot send another
     * action. Nothing in this class resets it.
     */
    private var actionDispatched = false
    /**
     * Stops a second onResume from overwriting the original window state with the already-hidden
     * state.
     */
    private var systemUiSaved = false
    /**
     * Each saved value is nullable: null means it was not captured (older API, no insets
     * controller or no insets yet), and restoreSystemUi then skips it.
     */
    private var savedSystemUiVisibility: Int? = null
    private var savedCutoutMode: Int? = null
    private var savedStatusBarVisible: Boolean? = null
    private var savedNavBarVisible: Boolean? = null
    private var savedSystemBarsBehavior: Int? = null
    /**
     * True when FragmentUiManager.attachFragment returned false in onCreate. It hides the continue
     * and switch-account buttons, leaving only exit; bindSession clears it.
     */
    private var sessionUnavailable = false

    companion object {
        private const val TAG = "HealthGameTipFragment"
        private const val GONE_VISIBILITY = View.GONE

        private const val KEY_SESSION_ID = "health_game_tip_session_id"
        private const val KEY_MODE = "health_game_tip_mode"
        private const val KEY_AGE_LIMIT = "health_game_tip_age_limit"
        private const val KEY_SHOW_SWITCH_ACCOUNT = "health_game_tip_show_switch_account"

        // 提示模式
        private const val MODE_ANTI_ADDICTION = 1
        /**
         * Only MODE_CONTINUABLE gets the continue button and the close-only failure path. Only
         * MODE_AGE_LIMIT gets the age message, and every other value shows the anti-addiction
         * text.
         */
        private const val MODE_CONTINUABLE = 2
        private const val MODE_AGE_LIMIT = 3

        // 回调给业务层的动作
        private const val ACTION_EXIT = 1
        /**
         * Codes 1 to 3 come from buttons; ACTION_RENDER_ERROR comes from onError and
         * ACTION_FRAGMENT_DESTROYED from onDestroy.
         */
        private const val ACTION_SWITCH_ACCOUNT = 2
        private const val ACTION_CONTINUE = 3
        private const val ACTION_RENDER_ERROR = 4
        private const val ACTION_FRAGMENT_DESTROYED = 5

        /**
         * Puts every parameter into arguments so that they survive recreation. onCreate uses the
         * stored session id to attach again.
         */
        fun newInstance(
            sessionId: String,
            mode: Int,
            ageLimit: Int,
            showSwitchAccount: Boolean,
        ): HealthGameTipFragment {
            return HealthGameTipFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_SESSION_ID, sessionId)
                    putInt(KEY_MODE, mode)
                    putInt(KEY_AGE_LIMIT, ageLimit)
                    putBoolean(KEY_SHOW_SWITCH_ACCOUNT, showSwitchAccount)
                }
            }
        }
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(
            LayoutRes.fragment_health_game_tip,
            container,
            false
        )
        fragmentView = view
        // A clickable root consumes touches, so taps do not fall through to the views beneath the
        // tip.
        view.isClickable = true
        bindTipViews(view)
        val contentContainer = view.findViewById<View>(IdRes.health_game_tip_container)
        ViewScaleHelper.attach(activity, contentContainer)
        return view
    }

    /**
     * An error reported through BaseFragment ends the tip with ACTION_RENDER_ERROR. If an action
     * was already dispatched, this does nothing.
     */
    override fun onError(stage: String, throwable: Throwable?) {
        super.onError(stage, throwable)
        dispatchAction(ACTION_RENDER_ERROR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on first creation and on recreation alike; a false result marks the session
        // unavailable before bindTipViews runs in onCreateContentView.
        sessionUnavailable = !FragmentUiManager.attachFragment(getSessionId(), this)
        if (sessionUnavailable) {
            Logger.warn(
                TAG,
                "onCreate: health game tip session is unavailable after recreation"
            )
        }
    }

    override fun onDestroy() {
        // Cleanup happens only when the fragment is really going away (removed, or the activity
        // finishing), not during a configuration change that recreates it.
        val shouldCleanupSession = (isRemoving || activity?.isFinishing == true) &&
                activity?.isChangingConfigurations != true
        // If the user never chose, the listener hears ACTION_FRAGMENT_DESTROYED and dispatchAction
        // clears the session itself. Otherwise the session is cleared here.
        if (!actionDispatched && shouldCleanupSession) {
            dispatchAction(ACTION_FRAGMENT_DESTROYED)
        } else if (shouldCleanupSession) {
            FragmentUiManager.clearSession(getSessionId())
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Runs while the activity window is still reachable, before the view is released.
        restoreSystemUi()
        fragmentView = null
        backCallback?.remove()
        backCallback = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Saving must come before hiding, or the saved state would already be the hidden one.
        saveSystemUi()
        hideSystemBars()
        registerBackCallback()
        FragmentUiManager.notifyHealthGameTipShown(getSessionId())
        // Posted so that the parent has been laid out and its width and height are known.
        fragmentView?.post { compensateParentPadding(fragmentView) }
    }

    /**
     * 用负外边距抵消父布局的内边距，使视图铺满父布局。
     */
    private fun compensateParentPadding(target: View?) {
        val child = target ?: return
        val parentView = child.parent as? ViewGroup ?: return
        val pl = parentView.paddingLeft
        val pt = parentView.paddingTop
        val pr = parentView.paddingRight
        val pb = parentView.paddingBottom
        if (pl == 0 && pt == 0 && pr == 0 && pb == 0) return
        val lp = child.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // For example, a 1080x1920 parent with padding left 20, top 30, right 20 and bottom 40
        // gives width 1080, height 1920 and margins -20 and -30. The right and bottom margins stay
        // unchanged.
        lp.width = parentView.width
        lp.height = parentView.height
        lp.leftMargin = -pl
        lp.topMargin = -pt
        child.layoutParams = lp
    }

    /**
     * 绑定提示文案、主按钮与切换账号按钮。
     *
     * @param view Fragment 根视图
     */
    private fun bindTipViews(view: View) {
        // Missing arguments fall back to anti-addiction mode, age 0 and a visible switch-account
        // button.
        val mode = arguments?.getInt(KEY_MODE, MODE_ANTI_ADDICTION)
            ?: MODE_ANTI_ADDICTION
        val ageLimit = arguments?.getInt(KEY_AGE_LIMIT, 0) ?: 0
        val showSwitchAccount = arguments?.getBoolean(KEY_SHOW_SWITCH_ACCOUNT, true) ?: true

        view.findViewById<TextView>(IdRes.health_game_tip_message).text =
            buildTipMessage(mode, ageLimit)

        val primaryView = view.findViewById<TextView>(IdRes.health_game_tip_primary)

        // For example, mode 2 with a rejected session shows exit, not continue.
        val showContinueButton = mode == MODE_CONTINUABLE && !sessionUnavailable
        if (showContinueButton) {
            primaryView.setText(StringRes.selteto_ui_health_game_tip_continue)
            primaryView.setBackgroundResource(DrawableRes.btn_dialog_lm_right)
        } else {
            primaryView.setText(StringRes.selteto_ui_health_game_tip_exit)
            primaryView.setBackgroundResource(DrawableRes.btn_dialog_lm_left)
        }
        // The listener captures showContinueButton at bind time; a later bindTipViews replaces it
        // with a new one.
        primaryView.setOnClickListener {
            dispatchAction(if (showContinueButton) ACTION_CONTINUE else ACTION_EXIT)
        }

        view.findViewById<TextView>(IdRes.health_game_tip_switch_account).also { switchView ->
            val visibility = if (showSwitchAccount && !sessionUnavailable) View.VISIBLE else GONE_VISIBILITY
            switchView.visibility = visibility
            switchView.setOnClickListener {
                dispatchAction(ACTION_SWITCH_ACCOUNT)
            }
        }
    }

    /**
     * Null when arguments or the key are absent; that null is still passed to FragmentUiManager.
     */
    private fun getSessionId(): String? {
        return arguments?.getString(KEY_SESSION_ID)
    }

    private fun getTipMode(): Int {
        return arguments?.getInt(KEY_MODE, MODE_ANTI_ADDICTION)
            ?: MODE_ANTI_ADDICTION
    }

    /**
     * 对象系统UI保存操作调用。
     *
     */
    private fun saveSystemUi() {
        if (systemUiSaved) return
        // With no activity, the flag stays false, so the next onResume tries again.
        val window: Window = activity?.window ?: return
        systemUiSaved = true
        // Stored on every API level and written back on every level in restoreSystemUi.
        savedSystemUiVisibility = window.decorView.systemUiVisibility
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            savedCutoutMode = window.attributes.layoutInDisplayCutoutMode
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                @Suppress("NewApi")
                savedSystemBarsBehavior = controller.systemBarsBehavior
            }
            // rootWindowInsets can be null before the view is attached, which leaves both bar
            // fields null.
            window.decorView.rootWindowInsets?.let { insets ->
                @Suppress("NewApi")
                savedStatusBarVisible = insets.isVisible(WindowInsets.Type.statusBars())
                @Suppress("NewApi")
                savedNavBarVisible = insets.isVisible(WindowInsets.Type.navigationBars())
            }
        }
    }

    /**
     * 对象沉浸系统UI操作调用。
     *
     */
    private fun hideSystemBars() {
        val window: Window = activity?.window ?: return
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            @Suppress("NewApi")
            controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            @Suppress("NewApi")
            controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Short-edges mode lets content draw into the cutout area. The attributes must be assigned
        // back to the window for the change to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            CutoutModeHelper.setCutoutMode(
                attrs,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            )
            window.attributes = attrs
        }
    }

    /**
     * 对象恢复系统UI操作调用。
     *
     */
    private fun restoreSystemUi() {
        // If the window is gone, only the flag is dropped; the next saveSystemUi overwrites the
        // stale fields.
        if (!systemUiSaved) return
        val window = activity?.window
        if (window == null) {
            systemUiSaved = false
            return
        }
        // Bars return to their captured visibility. For example, status visible and navigation
        // hidden gives show(statusBars) and hide(navBars).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                savedSystemBarsBehavior?.let { behavior ->
                    @Suppress("NewApi")
                    controller.systemBarsBehavior = behavior
                }
                @Suppress("NewApi")
                val statusBars = WindowInsets.Type.statusBars()
                @Suppress("NewApi")
                val navBars = WindowInsets.Type.navigationBars()
                savedStatusBarVisible?.let { visible ->
                    if (visible) controller.show(statusBars) else controller.hide(statusBars)
                }
                savedNavBarVisible?.let { visible ->
                    if (visible) controller.show(navBars) else controller.hide(navBars)
                }
            }
        }
        savedSystemUiVisibility?.let { flags ->
            window.decorView.systemUiVisibility = flags
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            savedCutoutMode?.let { mode ->
                val attrs = window.attributes
                CutoutModeHelper.setCutoutMode(attrs, mode)
                window.attributes = attrs
            }
        }
        // Asks the views to re-layout with the restored insets.
        window.decorView.requestApplyInsets()
        // Resetting everything lets the next onResume capture a fresh state.
        systemUiSaved = false
        savedSystemUiVisibility = null
        savedCutoutMode = null
        savedStatusBarVisible = null
        savedNavBarVisible = null
        savedSystemBarsBehavior = null
    }

    /**
     * 对象注册返回回调操作调用。
     *
     */
    private fun registerBackCallback() {
        // One callback per view lifetime: onDestroyView removes it and nulls it, so the next
        // onResume registers a new one.
        if (backCallback != null) return
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // no-op: 屏蔽返回键
            }
        }
        // Tied to this fragment's lifecycle, so the dispatcher also drops it when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
        backCallback = callback
    }

    /**
     * 对象构建提示文案操作调用。
     *
     * @param mode 提示模式
     * @param ageLimit 年龄限制 limit
     * @return 对应的提示文案
     */
    private fun buildTipMessage(mode: Int, ageLimit: Int): String {
        // The age-limit string gets ageLimit twice as format arguments; a limit of 16 fills both
        // placeholders with 16.
        return when (mode) {
            MODE_AGE_LIMIT ->
                getString(StringRes.selteto_ui_health_game_tip_age_limit, ageLimit, ageLimit)
            else -> getString(StringRes.selteto_ui_health_game_tip_anti_addiction)
        }
    }

    /**
     * 对象分发动作操作调用。
     *
     * @param action 待执行的动作标识 action
     */
    private fun dispatchAction(action: Int) {
        if (actionDispatched) return
        // The session's registered listener wins over the one set by setActionListener.
        val sessionListener = FragmentUiManager.getTipListener(getSessionId())
        val targetListener = sessionListener ?: listener
        // With no listener at all, the session is cleared and the app leaves through the fallback.
        if (targetListener == null) {
            actionDispatched = true
            FragmentUiManager.clearSession(getSessionId())
            dispatchMissingSessionFallback()
            return
        }
        actionDispatched = true
        FragmentUiManager.clearSession(getSessionId())
        // Read before the callback runs, so a callback that changes arguments cannot change the
        // failure path.
        val mode = getTipMode()
        // If the callback returns, the fragment closes. If it throws, the error is logged and the
        // fragment closes only in continuable mode; other modes exit through the fallback.
        runCatching {
            targetListener.onAction(action)
        }.onSuccess {
            closeFragmentSafely()
        }.onFailure { throwable ->
            Logger.errorWithThrowable(
                TAG,
                "dispatchAction: business callback failed, action=$action",
                throwable
            )
            // 可继续模式下只关闭弹框，其余模式直接退出
            if (mode == MODE_CONTINUABLE) {
                closeFragmentSafely()
            } else {
                dispatchMissingSessionFallback()
            }
        }
    }

    /**
     * 安全地移除当前 Fragment。
     *
     */
    private fun closeFragmentSafely() {
        runCatching {
            // Skips removal when the fragment is detached or already being removed, as on the
            // onDestroy path.
            if (!isAdded || isRemoving) return@runCatching
            val manager = parentFragmentManager
            val transaction = manager.beginTransaction().remove(this)
            // commit after state is saved throws IllegalStateException; commitAllowingStateLoss
            // avoids that, but the removal can be lost if state is restored.
            if (manager.isStateSaved) {
                transaction.commitAllowingStateLoss()
            } else {
                transaction.commit()
            }
        }.onFailure { throwable ->
            Logger.errorWithThrowable(TAG, "closeFragmentSafely: close failed", throwable)
        }
    }

    /**
     * 缺少会话监听器时的兜底：将任务退到后台并结束 Activity。
     */
    private fun dispatchMissingSessionFallback() {
        val host = activity
        if (host == null) {
            Logger.warn(TAG, "dispatchMissingSessionFallback: host activity is unavailable")
            return
        }
        runCatching {
            // moveTaskToBack(true) sends the whole task back, and finishAffinity finishes this
            // activity and those below it with the same affinity.
            host.moveTaskToBack(true)
            host.finishAffinity()
        }.onFailure { throwable ->
            Logger.errorWithThrowable(TAG, "dispatchMissingSessionFallback: failed to finish task", throwable)
            // Second fallback: finish only the host activity.
            runCatching { host.finish() }
                .onFailure { fallbackError ->
                    Logger.errorWithThrowable(
                        TAG,
                        "dispatchMissingSessionFallback: finish failed",
                        fallbackError
                    )
                }
        }
    }

    /**
     * A fallback listener, used only when FragmentUiManager has none for the session.
     */
    fun setActionListener(actionListener: ActionListener?) {
        listener = actionListener
    }

    /**
     * 在主线程上用新的会话参数和监听器重新绑定提示内容。
     */
    fun bindSession(
        sessionId: String,
        mode: Int,
        ageLimit: Int,
        showSwitchAccount: Boolean,
        listener: ActionListener,
    ) {
        // Writes into the existing arguments bundle so that new values survive recreation; if
        // arguments are null the puts do nothing. Views are rebound only when they exist;
        // otherwise onCreateContentView reads the new values.
        val bindAction: () -> Unit = {
            arguments?.putString(KEY_SESSION_ID, sessionId)
            arguments?.putInt(KEY_MODE, mode)
            arguments?.putInt(KEY_AGE_LIMIT, ageLimit)
            arguments?.putBoolean(KEY_SHOW_SWITCH_ACCOUNT, showSwitchAccount)
            sessionUnavailable = false
            this.listener = listener
            fragmentView?.let { bindTipViews(it) }
        }
        // Views are touched only on the main thread: the action runs directly there, or is posted
        // to the main looper from other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindAction()
        } else {
            Handler(Looper.getMainLooper()).post(bindAction)
        }
    }
}
