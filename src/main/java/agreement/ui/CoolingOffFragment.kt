/*
 * Shows a full-screen notice with a title, a message and two buttons, and reports the user's
 * choice to one listener. That listener is the one passed to setListener, or else the callback
 * held by FragmentUiManager. Either button invokes its callback, clears the shared callback and
 * dismisses the fragment. On every resume the fragment hides the system bars and, on Android P and
 * later, lets the window draw into the display cutout. After the next layout pass it also
 * stretches its root view over the parent's padding.
 */
package agreement.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.TextView
import base.BaseFragment
import com.welnevia.CutoutModeHelper
import com.selteto.ui.manager.FragmentUiManager
import dialogs.ViewScaleHelper
import sdk.resources.IdRes
import sdk.resources.LayoutRes
import sdk.resources.StringRes

/**
 * - 取消：回调 onCancel()
 * - 确定：回调 onRetry()
 */
class CoolingOffFragment : BaseFragment() {

    /**
     * Callbacks for the two buttons: onRetry for the confirm button and onCancel for the cancel
     * button.
     */
    interface CoolingOffListener {
        fun onRetry()
        fun onCancel()
    }

    /**
     * Takes precedence over FragmentUiManager's callback; when it is null the button handlers fall
     * back to that shared callback.
     */
    private var listener: CoolingOffListener? = null
    /**
     * Kept so onResume can post the padding fit; set to null in onDestroyView so the fragment
     * stops referencing a destroyed view.
     */
    private var rootView: android.view.View? = null

    fun setListener(listener: CoolingOffListener?) {
        this.listener = listener
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): android.view.View {
        val view = inflater.inflate(LayoutRes.fragment_cooling_off_period, container, false)
        rootView = view
        // Consumes touches so taps do not fall through to views beneath the fragment.
        view.isClickable = true

        view.findViewById<TextView>(IdRes.game_sdk_agreement_title).text =
            getString(StringRes.selteto_ui_cooling_off_period_title)
        view.findViewById<TextView>(IdRes.game_sdk_agreement_confirm_tv).text =
            getString(StringRes.selteto_ui_cooling_off_period_message)

        view.findViewById<TextView>(IdRes.game_sdk_agreement_cancel).text = "取消"
        view.findViewById<TextView>(IdRes.game_sdk_agreement_confirm).text = "重新激活"
        view.findViewById<TextView>(IdRes.game_sdk_agreement_cancel).setOnClickListener {
            // The local listener wins and the shared callback is read only when none was set; if
            // both are null nothing is called, but the fragment still closes.
            val l = listener ?: FragmentUiManager.getCallback()
            l?.onCancel()
            // Cleared after the call so a later read of the shared callback does not return this
            // one.
            FragmentUiManager.clearCallback()
            dismiss()
        }
        view.findViewById<TextView>(IdRes.game_sdk_agreement_confirm).setOnClickListener {
            val l = listener ?: FragmentUiManager.getCallback()
            l?.onRetry()
            FragmentUiManager.clearCallback()
            dismiss()
        }
        ViewScaleHelper.attach(activity, view.findViewById<android.view.View?>(IdRes.bamboo_core_sdk_agreement_container))

        return view
    }

    override fun onResume() {
        super.onResume()
        applyFullScreen()
        // Posting waits for a layout pass so the parent's width and height are measured rather
        // than zero.
        rootView?.post {
            fitParentPadding(rootView)
        }
    }

    override fun onDestroyView() {
        rootView = null
        super.onDestroyView()
    }

    /**
     * Enlarges the view over the parent's padding. With padding 16 on every side and a 300x600
     * parent, the view becomes 332x632 with left and top margins of -16, so its edges reach the
     * parent's outer bounds. It returns unchanged when the parent has no padding or the layout
     * params carry no margins.
     */
    private fun fitParentPadding(view: android.view.View?) {
        val target = view ?: return
        val group = target.parent as? android.view.ViewGroup ?: return
        val left = group.paddingLeft
        val top = group.paddingTop
        val right = group.paddingRight
        val bottom = group.paddingBottom
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return
        }
        val params = target.layoutParams as? android.view.ViewGroup.MarginLayoutParams ?: return
        params.width = group.width + left + right
        params.height = group.height + top + bottom
        params.leftMargin = -left
        params.topMargin = -top
        target.layoutParams = params
    }

    /**
     * Hides the status and navigation bars, using the insets controller on R and later and the
     * older system UI flags below it. In both paths the bars reappear briefly on a swipe.
     */
    private fun applyFullScreen() {
        val window = activity?.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
        // Short-edges cutout mode lets content extend into the cutout area; the attributes are
        // reassigned so the window applies the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            CutoutModeHelper.setCutoutMode(
                params,
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            )
            window.attributes = params
        }
    }
}
