/*
 * A dialog with optional title, message and two optional buttons, configured through chained
 * setters that may run before or after the views exist. Each setter stores its value and calls
 * refreshViews, which writes the stored state into the views once bindViews has found them.
 * onStart applies the outside-touch setting, background blur, scaling and immersive flags each
 * time the dialog starts. A button tap runs its stored action and then, while dismissOnButton is
 * true, dismisses the dialog.
 */
package agreement.ui

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dialogs.ViewScaleHelper
import sdk.resources.ColorRes
import sdk.resources.IdRes
import sdk.resources.LayoutRes
import app.res2.StyleRes

/**
 * 通用提示弹窗，支持标题、正文及左右按钮。
 */
open class CommonAlertDialogFragment : DialogFragment() {
    companion object {
        private const val VISIBILITY_GONE = 8
    }

    /**
     * These stay null until onCreateView, so setters called earlier only store values, and
     * bindViews applies them later.
     */
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null

    /**
     * Held only as plain fields; nothing here writes them into a Bundle, so an instance recreated
     * by the system starts with them null.
     */
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null
    private var positiveAction: (() -> Unit)? = null
    private var negativeAction: (() -> Unit)? = null

    /**
     * With these values, every button tap dismisses the dialog and an outside touch does not
     * cancel it.
     */
    private var dismissOnButton = true
    private var cancelable = false

    /**
     * 创建弹窗时禁用默认 Dialog 标题区，完全使用自定义布局。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE removes the platform title bar, so only the custom layout is shown.
        setStyle(STYLE_NO_TITLE, StyleRes.BambooDialog)
    }

    /**
     * 载入弹窗布局并绑定控件。
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(LayoutRes.bamboo_common_alert_dialog, container, false)
        bindViews(view)
        return view
    }

    /**
     * 弹窗显示后绑定可取消状态、毛玻璃背景与缩放策略。
     */
    override fun onStart() {
        super.onStart()
        val dialog = this.dialog
        // This covers taps outside the dialog only; the back key is not affected by this call.
        dialog?.setCanceledOnTouchOutside(cancelable)
        applyBlur()
        dialog?.let {
            ViewScaleHelper.attachToDialog(it, it.findViewById<View>(IdRes.dialog_container))
        }
        // The immersive flags are set on the dialog's own window, because it has its own decor
        // view separate from the activity's.
        this.dialog?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * 为弹窗根容器设置点击拦截和半透明背景。
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A clickable root consumes taps on its background so they do not fall through.
        view.isClickable = true
        applyBackground(view)
    }

    /**
     * 设置弹窗消息。
     */
    fun setMessage(message: CharSequence?): CommonAlertDialogFragment {
        this.message = message
        refreshViews()
        return this
    }

    /**
     * 设置负向按钮；传空文本时隐藏按钮。
     */
    fun setNegativeButton(
        text: CharSequence?,
        action: (() -> Unit)?
    ): CommonAlertDialogFragment {
        negativeText = text
        negativeAction = action
        refreshViews()
        return this
    }

    /**
     * 设置正向按钮；传空文本时隐藏按钮。
     */
    fun setPositiveButton(
        text: CharSequence?,
        action: (() -> Unit)?
    ): CommonAlertDialogFragment {
        positiveText = text
        positiveAction = action
        refreshViews()
        return this
    }

    /**
     * 绑定标题、正文、按钮控件与点击监听。
     */
    private fun bindViews(view: View) {
        titleView = view.findViewById(IdRes.tv_title)
        messageView = view.findViewById(IdRes.tv_message)
        negativeButton = view.findViewById(IdRes.btn_negative)
        positiveButton = view.findViewById(IdRes.btn_positive)

        refreshViews()

        negativeButton?.setOnClickListener { v -> onNegativeClicked(v) }
        positiveButton?.setOnClickListener { v -> onPositiveClicked(v) }
    }

    /**
     * 将标题、正文及左右按钮状态同步到弹窗控件。
     */
    private fun refreshViews() {
        if (titleView != null) {
            // TextUtils.isEmpty is true for both null and an empty string, so either one hides the
            // title; the same rule applies to each button below.
            if (TextUtils.isEmpty(title)) {
                titleView?.visibility = VISIBILITY_GONE
            } else {
                titleView?.visibility = View.VISIBLE
                titleView?.text = title
            }
        }
        // A null message becomes empty text, but the message view stays visible.
        messageView?.text = message ?: ""

        if (negativeButton != null) {
            if (TextUtils.isEmpty(negativeText)) {
                negativeButton?.visibility = VISIBILITY_GONE
            } else {
                negativeButton?.visibility = View.VISIBLE
                negativeButton?.text = negativeText
            }
        }

        if (positiveButton != null) {
            if (TextUtils.isEmpty(positiveText)) {
                positiveButton?.visibility = VISIBILITY_GONE
            } else {
                positiveButton?.visibility = View.VISIBLE
                positiveButton?.text = positiveText
            }
        }
    }

    /**
     * 处理正向按钮点击，并按配置决定是否关闭弹窗。
     */
    private fun onPositiveClicked(v: View) {
        // The action runs before dismiss, so it still runs while the dialog is showing.
        if (positiveAction != null) {
            positiveAction!!.invoke()
        }
        if (dismissOnButton) {
            dismiss()
        }
    }

    /**
     * 处理负向按钮点击，并按配置决定是否关闭弹窗。
     */
    private fun onNegativeClicked(v: View) {
        if (negativeAction != null) {
            negativeAction!!.invoke()
        }
        if (dismissOnButton) {
            dismiss()
        }
    }

    /**
     * 系统版本支持时为弹窗背景应用毛玻璃模糊。
     */
    private fun applyBlur() {
        val dialog = this.dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null && isBlurSupported()) {
                // The radius is 20 dp converted to pixels; at density 2.75 it becomes 55 px, and
                // at density 2 it becomes 40 px.
                window.setBackgroundBlurRadius((resources.displayMetrics.density * 20f).toInt())
            }
        }
    }

    private fun isBlurSupported(): Boolean {
        // Cross-window blur needs API 31, and even then it applies only while the WindowManager
        // reports it enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false
        }
        val windowManager = requireContext().getSystemService(
            WindowManager::class.java
        )
        return windowManager != null && windowManager.isCrossWindowBlurEnabled
    }

    /**
     * 根据系统模糊能力选择半透明背景颜色。
     */
    private fun applyBackground(view: View) {
        // This is checked once when the view is created: the rate30 color when blur is available,
        // otherwise rate70.
        val bgRes: Int = if (isBlurSupported()) {
            ColorRes.c_black_rate30
        } else {
            ColorRes.c_black_rate70
        }
        view.setBackgroundResource(bgRes)
    }
}
