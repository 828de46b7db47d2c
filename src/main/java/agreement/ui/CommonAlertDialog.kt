/*
 * Builds a full-screen, transparent dialog fragment with an optional title, a message and up to
 * two buttons, configured through chained with-methods or the create factory. The with-methods
 * only store text and listeners and call refreshContent, which changes views only once they exist.
 * Values set before the dialog is shown are therefore applied in initViews during onCreateView.
 * onStart makes the window edge-to-edge and transparent. onViewCreated wires a root click that may
 * dismiss and a container click that swallows taps, while each button click runs its stored
 * listener and then dismisses.
 */
package agreement.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.welnevia.CutoutModeHelper
import dialogs.ViewScaleHelper
import sdk.resources.ColorRes
import sdk.resources.DrawableRes
import sdk.resources.IdRes
import sdk.resources.LayoutRes

/**
 * 通用提示弹窗：标题 / 内容 / 双按钮；透明全屏层。
 */
class CommonAlertDialog : DialogFragment() {

    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null

    private var positiveClickListener: (() -> Unit)? = null
    private var negativeClickListener: (() -> Unit)? = null

    /**
     * Only assigned here, so every button click dismisses after running its listener.
     */
    private var dismissOnButtonClick: Boolean = true
    /**
     * Read only by onRootClick; a tap outside the content container dismisses only when this is
     * true, independent of the framework's outside-touch cancel that onStart turns off.
     */
    private var cancelableOnTouch: Boolean = false
    /**
     * Keeps the value given to withCancelable so that onCreate copies it back into isCancelable.
     */
    private var cancelableRequested: Boolean = false

    private var rootView: View? = null
    /** 弹窗内容容器，点击该区域不关闭弹窗 */
    private var containerView: View? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var negativeButton: Button? = null
    private var positiveButton: Button? = null

    /** 记录按钮初始边距，用于恢复 */
    private var negativeMarginStart: Int = 0
    private var negativeMarginEnd: Int = 0
    private var positiveMarginStart: Int = 0
    private var positiveMarginEnd: Int = 0

    /**
     * Only stores the flag and touches no views, so it works before or after the dialog is shown.
     */
    fun setCancelableOnTouch(enabled: Boolean): CommonAlertDialog {
        cancelableOnTouch = enabled
        return this
    }

    /**
     * Each with-method stores its value first and then calls refreshContent, whose view updates do
     * nothing until onCreateView has inflated the layout.
     */
    fun withTitle(title: CharSequence?): CommonAlertDialog {
        this.title = title
        refreshContent()
        return this
    }

    fun withMessage(message: CharSequence?): CommonAlertDialog {
        this.message = message
        refreshContent()
        return this
    }

    /**
     * A null listener still shows the button when the text is non-empty, and clicking it then only
     * dismisses.
     */
    fun withPositiveButton(text: CharSequence?, listener: (() -> Unit)?): CommonAlertDialog {
        this.positiveText = text
        positiveClickListener = listener
        refreshContent()
        return this
    }

    fun withNegativeButton(text: CharSequence?, listener: (() -> Unit)?): CommonAlertDialog {
        this.negativeText = text
        negativeClickListener = listener
        refreshContent()
        return this
    }

    fun withCancelable(cancelable: Boolean): CommonAlertDialog {
        isCancelable = cancelable
        cancelableRequested = cancelable
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme while STYLE_NO_TITLE drops the title area.
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = cancelableRequested
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root of this layout becomes the full-screen tap catcher, and dialog_container is the
        // content box inside it.
        val view = inflater.inflate(LayoutRes.bamboo_common_alert_dialog, container, false)
        rootView = view
        containerView = view.findViewById(IdRes.dialog_container)
        // initViews saves the layout's original button margins before its own refreshContent call
        // can zero them.
        initViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // The window fills the screen, so outside taps land on the root view and are handled by
        // onRootClick instead of the framework.
        dialog?.setCanceledOnTouchOutside(false)
        // The dialog's window exists by onStart, so the window setup is done here and not in
        // onCreate.
        configureWindow()
        dialog?.let { ViewScaleHelper.attachToDialog(it, it.findViewById<View>(IdRes.dialog_container)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 拦截整屏点击，防止透传到下层
        view.isClickable = true
        setRootBackground(view)
        // Root taps reach onRootClick only when they miss the container, because the container's
        // own listener consumes taps on it.
        rootView?.setOnClickListener { onRootClick(it) }
        containerView?.setOnClickListener { onContainerClick(it) }
    }

    private fun initViews(view: View) {
        titleView = view.findViewById(IdRes.tv_title)
        messageView = view.findViewById(IdRes.tv_message)
        negativeButton = view.findViewById(IdRes.btn_negative)
        positiveButton = view.findViewById(IdRes.btn_positive)

        // If a button's params are not MarginLayoutParams, its saved margins stay 0.
        val negLp = negativeButton?.layoutParams as? MarginLayoutParams
        val posLp = positiveButton?.layoutParams as? MarginLayoutParams
        if (negLp != null) {
            negativeMarginStart = negLp.marginStart
            negativeMarginEnd = negLp.marginEnd
        }
        if (posLp != null) {
            positiveMarginStart = posLp.marginStart
            positiveMarginEnd = posLp.marginEnd
        }

        refreshContent()

        negativeButton?.setOnClickListener { onNegativeClicked(it) }
        positiveButton?.setOnClickListener { onPositiveClicked(it) }
    }

    private fun refreshContent() {
        // TextUtils.isEmpty treats null and an empty string alike, so either one hides the button.
        val hasNegative = !TextUtils.isEmpty(negativeText)
        val hasPositive = !TextUtils.isEmpty(positiveText)

        if (titleView != null) {
            if (TextUtils.isEmpty(title)) {
                titleView?.visibility = View.GONE
            } else {
                titleView?.visibility = View.VISIBLE
                titleView?.text = title
            }
        }
        // A null message shows as empty text, and the message view itself is never hidden.
        messageView?.text = message ?: ""

        if (!hasNegative) {
            negativeButton?.visibility = View.GONE
        } else {
            negativeButton?.visibility = View.VISIBLE
            negativeButton?.text = negativeText
        }

        if (!hasPositive) {
            positiveButton?.visibility = View.GONE
        } else {
            positiveButton?.visibility = View.VISIBLE
            positiveButton?.text = positiveText
        }

        // 仅一个按钮时使用左按钮背景，两按钮时左右分别使用对应背景
        if (hasNegative && hasPositive) {
            negativeButton?.setBackgroundResource(DrawableRes.btn_dialog_lm_left)
            positiveButton?.setBackgroundResource(DrawableRes.btn_dialog_lm_right)
        } else if (hasNegative) {
            negativeButton?.setBackgroundResource(DrawableRes.btn_dialog_lm_left)
        } else if (hasPositive) {
            positiveButton?.setBackgroundResource(DrawableRes.btn_dialog_lm_left)
        }

        // Margins are applied after visibility and use the originals saved in initViews.
        applyButtonMargins(hasNegative, hasPositive)
    }

    /** 根据按钮数量调整边距：0 个按钮无影响；1 个按钮去掉左右间隔；2 个按钮恢复间隔 */
    private fun applyButtonMargins(hasNegative: Boolean, hasPositive: Boolean) {
        val negLp = negativeButton?.layoutParams as? MarginLayoutParams
        val posLp = positiveButton?.layoutParams as? MarginLayoutParams
        // Example: with both buttons set, each gets its saved margins back. After
        // withNegativeButton(null, null), the negative button is GONE and the positive margins
        // become 0. Adding a negative text again restores both.
        if (hasNegative && hasPositive) {
            negLp?.apply {
                marginStart = negativeMarginStart; marginEnd = negativeMarginEnd
                // Assigning layoutParams again makes the button lay out with the changed margins.
                negativeButton?.layoutParams = this
            }
            posLp?.apply {
                marginStart = positiveMarginStart; marginEnd = positiveMarginEnd
                positiveButton?.layoutParams = this
            }
        } else if (hasNegative && !hasPositive) {
            negLp?.apply {
                marginStart = 0; marginEnd = 0
                negativeButton?.layoutParams = this
            }
        } else if (!hasNegative && hasPositive) {
            posLp?.apply {
                marginStart = 0; marginEnd = 0
                positiveButton?.layoutParams = this
            }
        }
    }

    /** 点击空白区域时，若允许则关闭整个弹框 */
    private fun onRootClick(view: View) {
        if (cancelableOnTouch) {
            dismiss()
        }
    }

    /** 点击内容区域不关闭，避免误触 */
    private fun onContainerClick(view: View) {
        // 消耗点击，不向外传递
    }

    /**
     * The listener runs before dismiss, while the fragment is still attached.
     */
    private fun onPositiveClicked(view: View) {
        positiveClickListener?.invoke()
        if (dismissOnButtonClick) {
            dismiss()
        }
    }

    private fun onNegativeClicked(view: View) {
        negativeClickListener?.invoke()
        if (dismissOnButtonClick) {
            dismiss()
        }
    }

    private fun configureWindow() {
        // Returns early if there is no dialog or no window yet.
        val window = dialog?.window ?: return
        // MATCH_PARENT in both directions plus a transparent background makes the window cover the
        // screen with no visible frame.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 铺满全屏（含状态栏区域）
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Framework dimming is removed because setRootBackground gives the root view its own dark
        // background.
        window.setDimAmount(0f)
        // Clearing the decor padding lets the content reach the window edges.
        window.decorView.setPadding(0, 0, 0, 0)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // The cutout mode is written into the attributes object, which is then assigned back so
        // the window applies it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            CutoutModeHelper.setCutoutMode(attrs, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            window.attributes = attrs
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // These flags lay the content under the status and navigation bars and hide both bars, and
        // sticky immersive mode lets the bars show briefly after a swipe.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        applyBlur(window)
    }

    private fun setRootBackground(view: View) {
        view.setBackgroundResource(if (isAtLeastAndroid12()) ColorRes.c_black_rate70 else ColorRes.c_black_rate70)
    }

    private fun applyBlur(window: Window) {
        if (isAtLeastAndroid12()) {
            // Radius is 20dp converted to pixels: density 2.75 gives 55 px and density 3 gives 60
            // px.
            val radiusPx = (20f * resources.displayMetrics.density).toInt()
            window.setBackgroundBlurRadius(radiusPx)
        }
    }

    private fun isAtLeastAndroid12(): Boolean {
        // Build.VERSION_CODES.S is API level 31, which also gates the blur in applyBlur.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    companion object {
        /**
         * Title and message are passed on only when non-empty. A button is set when it has text or
         * a listener, but refreshContent still hides it if its text is empty. Example:
         * create(positiveClickListener = {...}) with no positiveText stores the listener yet shows
         * no positive button.
         */
        fun create(
            message: CharSequence? = null,
            positiveText: CharSequence? = null,
            positiveClickListener: (() -> Unit)? = null,
            negativeText: CharSequence? = null,
            negativeClickListener: (() -> Unit)? = null,
            title: CharSequence? = null,
            cancelable: Boolean = false,
            cancelableOnTouch: Boolean = false
        ): CommonAlertDialog {
            val builder = CommonAlertDialog()
            builder.withCancelable(cancelable)
            builder.setCancelableOnTouch(cancelableOnTouch)
            if (!TextUtils.isEmpty(title)) {
                builder.withTitle(title)
            }
            if (!TextUtils.isEmpty(message)) {
                builder.withMessage(message)
            }
            if (!TextUtils.isEmpty(positiveText) || positiveClickListener != null) {
                builder.withPositiveButton(positiveText, positiveClickListener)
            }
            if (!TextUtils.isEmpty(negativeText) || negativeClickListener != null) {
                builder.withNegativeButton(negativeText, negativeClickListener)
            }
            return builder
        }
    }
}
