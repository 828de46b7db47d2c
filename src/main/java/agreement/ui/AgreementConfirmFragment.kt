/*
 * Shows a full-screen agreement confirmation whose message is a localized template with a run of
 * clickable agreement names in the middle: the user agreement, the privacy policy, then any extra
 * items passed in the arguments. onCreate reads those items before the content view is built, and
 * bindMessage turns them into spans. A tap on a name or on the confirm button publishes a fragment
 * result on the parent fragment manager. The result carries an action code and, for extra items,
 * the item itself. Only the confirm and cancel buttons close the screen.
 */
package agreement.ui

import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.cps.HtmlTextHelper
import base.BaseFragment
import com.welnevia.CutoutModeHelper
import dialogs.ViewScaleHelper
import model.AgreementItem
import sdk.resources.ColorRes
import sdk.resources.IdRes
import sdk.resources.LayoutRes
import sdk.resources.StringRes

/**
 * 多语言协议确认声明 Fragment，签署文案由本地配置动态拼装。
 */
class AgreementConfirmFragment : BaseFragment() {

    /**
     * The result bundle always holds an ACTION_* code under ARG_ACTION_KEY, and it holds the
     * tapped item under ARG_AGREEMENT_KEY only for ACTION_OTHER_AGREEMENT; ARG_AGREEMENTS is the
     * argument key read back by loadAgreementItems.
     */
    companion object {
        const val RESULT_KEY = "agreement_confirm_result"
        const val ARG_ACTION_KEY = "action"
        const val ARG_AGREEMENT_KEY = "agreement"
        const val ACTION_AGREE = 1
        const val ACTION_USER_AGREEMENT = 2
        const val ACTION_PRIVACY = 3
        const val ACTION_OTHER_AGREEMENT = 4
        private const val ARG_AGREEMENTS = "arg_agreements"

        /**
         * 创建协议确认 Fragment，并传入业务扩展协议。
         */
        @JvmStatic
        fun newInstance(agreements: List<AgreementItem>?): AgreementConfirmFragment {
            return AgreementConfirmFragment().apply {
                arguments = Bundle().apply {
                    // A null or empty list puts nothing into the bundle, so loadAgreementItems
                    // returns an empty list just as it would with no key; the list is copied into
                    // an ArrayList because putParcelableArrayList only accepts that type.
                    if (!agreements.isNullOrEmpty()) {
                        putParcelableArrayList(ARG_AGREEMENTS, ArrayList(agreements))
                    }
                }
            }
        }

    }

    /**
     * Kept so the deferred padding compensation posted in onResume can reach the root after
     * layout; cleared in onDestroyView.
     */
    private var rootView: View? = null
    private var messageView: TextView? = null
    private var agreementItems: List<AgreementItem> = emptyList()
    /**
     * Guards the confirm button against a second tap publishing ACTION_AGREE twice before the
     * screen closes.
     */
    private var submitClicked = false

    /**
     * 创建确认页布局，并绑定动态签署文案与按钮事件。
     */
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutRes.renralix_game_sdk_agreement_confirm_lm, container, false)
        rootView = root
        // A clickable root consumes taps on empty areas so they do not reach views underneath.
        root.isClickable = true

        messageView = root.findViewById(IdRes.game_sdk_agreement_confirm_tv)
        // ClickableSpan.onClick only fires on touch when the TextView uses LinkMovementMethod.
        messageView?.movementMethod = LinkMovementMethod.getInstance()
        messageView?.setLinksClickable(true)
        messageView?.isFocusable = true
        messageView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Runs after the movement method is set and relies on agreementItems having been filled in
        // onCreate.
        bindMessage()

        val confirmView: View = root.findViewById(IdRes.game_sdk_agreement_confirm)
        // The confirm view is passed along so onAgreeClicked can disable that exact button.
        confirmView.setOnClickListener { onAgreeClicked(confirmView, it) }
        root.findViewById<View>(IdRes.game_sdk_agreement_cancel).setOnClickListener {
            onCancelClicked(it)
        }
        ViewScaleHelper.attach(activity, root.findViewById<View>(IdRes.bamboo_core_sdk_agreement_container))
        return root
    }

    /**
     * 读取从外部传入的协议数据。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded here rather than in the view callback so the list survives view recreation;
        // bindMessage reads it each time the view is built.
        agreementItems = loadAgreementItems()
    }

    /**
     * 页面销毁时释放控件引用。
     */
    override fun onDestroyView() {
        messageView = null
        rootView = null
        // Reset so a rebuilt view can accept a confirm tap again; agreementItems is left
        // untouched.
        submitClicked = false
        super.onDestroyView()
    }

    /**
     * 恢复页面时维持全屏布局并抵消父布局内边距。
     */
    override fun onResume() {
        super.onResume()
        // Applied on every resume because system bars can come back while the screen is in the
        // background.
        hideSystemBars()
        // Posted so it runs after layout, when the parent's width and height are no longer zero.
        rootView?.post { compensateRootPadding() }
    }

    /**
     * 接受协议后回传确认结果。
     */
    private fun onAgreeClicked(button: View, v: View) {
        if (submitClicked) {
            return
        }
        submitClicked = true
        button.isEnabled = false
        // The result is published before close(), so the action is delivered even though the
        // screen goes away.
        sendResult(ACTION_AGREE, null)
        close()
    }

    /**
     * 取消协议确认并关闭页面。
     */
    private fun onCancelClicked(v: View) {
        // Cancel publishes no fragment result; a listener receives nothing for this path.
        close()
    }

    /**
     * 隐藏系统栏进入沉浸式全屏，并允许内容延伸到刘海区域。
     */
    private fun hideSystemBars() {
        val w = this.activity?.window ?: return
        // API 30 and above use WindowInsetsController; with BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        // a swipe shows the bars only temporarily.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false)
            w.insetsController?.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
            w.insetsController?.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Older releases use the deprecated flags; the LAYOUT_* flags let content sit behind
            // the bars, and IMMERSIVE_STICKY makes swiped-in bars hide again on their own.
            w.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Display cutout modes exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = w.attributes
            CutoutModeHelper.setCutoutMode(lp, android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            // The attributes are assigned back because changes to the copy take effect only
            // through setAttributes.
            w.attributes = lp
        }
    }

    /**
     * 抵消父容器内边距，使根布局铺满父容器。
     */
    private fun compensateRootPadding() {
        // Example: parent 1000x600 with padding left 20, top 10, right 30, bottom 0 gives a root
        // 1050 wide and 610 tall, with margins -20 and -10, so it starts at the parent's top-left
        // corner.
        val root = rootView ?: return
        val parent = root.parent as? ViewGroup ?: return
        val left = parent.paddingLeft
        val top = parent.paddingTop
        val right = parent.paddingRight
        val bottom = parent.paddingBottom
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return
        }

        // Only MarginLayoutParams can hold the negative margins; other parent types are left
        // unchanged.
        val lp = root.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.width = parent.width + left + right
        lp.height = parent.height + top + bottom
        lp.leftMargin = -left
        lp.topMargin = -top
        // Reassigning layoutParams triggers requestLayout so the new size and margins apply.
        root.layoutParams = lp
    }

    /**
     * API 33 and above use the typed getter, older releases the deprecated untyped one; a missing
     * key or missing arguments yields an empty list.
     */
    private fun loadAgreementItems(): List<AgreementItem> {
        val args = arguments ?: return emptyList()
        val agreements = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            args.getParcelableArrayList(ARG_AGREEMENTS, AgreementItem::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelableArrayList(ARG_AGREEMENTS)
        }
        return agreements ?: emptyList()
    }

    /**
     * 按当前语言、默认协议与返回协议重新拼装签署文案。
     */
    private fun bindMessage() {
        val tv = messageView ?: return
        // getString and requireContext need an attached fragment; a detached fragment or a missing
        // view skips binding.
        if (!isAdded) return
        val linkColor = ContextCompat.getColor(requireContext(), ColorRes.renralix_game_sdk_agreement_link_color)
        val prefix = getString(StringRes.selteto_ui_agreement_confirm_prefix)
        val suffix = getString(StringRes.selteto_ui_agreement_confirm_suffix)
        val messageTemplate = getString(StringRes.selteto_ui_agreement_confirm_message_template)
        // Splits at the placeholder; if the template has none, the separate prefix and suffix
        // strings are used instead.
        val parts = TemplateFormatter.splitTemplate(messageTemplate, prefix, suffix)
        val separator = getString(StringRes.selteto_ui_agreement_confirm_separator)
        val builder = SpannableStringBuilder()
        val terms = buildTerms(linkColor)

        builder.append(parts.prefix)
        // The separator goes only between terms, so A, B, C become A, sep, B, sep, C, with nothing
        // before the first term or after the last.
        terms.forEachIndexed { index, term ->
            if (index > 0) builder.append(separator)
            builder.append(term.spannedText)
        }
        builder.append(parts.suffix)

        tv.text = builder
        // The content description is built from the plain texts, with blank ones dropped, so
        // screen readers get the same words without spans.
        val accessibleTerms = terms.map { term -> term.plainText }
        val joinedTerms = TemplateFormatter.joinNonBlank(accessibleTerms, separator)
        tv.contentDescription = parts.prefix + joinedTerms + parts.suffix
    }

    /**
     * 依次生成用户协议、隐私政策及扩展协议的可点击文本。
     */
    private fun buildTerms(linkColor: Int): List<AgreementTerm> {
        return buildList {
            // Terms are always ordered user agreement, privacy policy, then the extra items in
            // argument order.
            val userAgreementText = HtmlTextHelper.toDisplayText(getString(StringRes.selteto_ui_user_agreement))
            add(
                AgreementTerm(
                    plainText = userAgreementText,
                    spannedText = createLinkText(userAgreementText, linkColor) { openUserAgreement() }
                )
            )
            val privacyText = HtmlTextHelper.toDisplayText(getString(StringRes.selteto_ui_privacy))
            add(
                AgreementTerm(
                    plainText = privacyText,
                    spannedText = createLinkText(privacyText, linkColor) { openPrivacy() }
                )
            )
            agreementItems.forEach { item ->
                val rawName = item.name
                // Items with a blank name get no term at all, so no empty link or extra separator
                // appears.
                if (!rawName.isBlank()) {
                    val displayName = HtmlTextHelper.toDisplayText(rawName)

                    add(
                        AgreementTerm(
                            plainText = displayName,
                            spannedText = createLinkText(displayName, linkColor) {
                                // The lambda captures this item, so the published result carries
                                // the exact item that was tapped.
                                openAgreementItem(item)
                            }
                        )
                    )
                }
            }
        }
    }

    private fun createLinkText(
        text: String,
        linkColor: Int,
        action: () -> Unit
    ): CharSequence {
        // Both spans cover the whole text; the color span colors the text, and AgreementLinkSpan
        // makes it tappable and sets its own draw state.
        return SpannableStringBuilder(text).apply {
            setSpan(ForegroundColorSpan(linkColor), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AgreementLinkSpan(action, linkColor), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun sendResult(action: Int, agreement: AgreementItem?) {
        val result = Bundle().apply {
            putInt(ARG_ACTION_KEY, action)
            if (agreement != null) {
                putParcelable(ARG_AGREEMENT_KEY, agreement)
            }
        }
        // The parent fragment manager delivers the bundle to the listener registered for
        // RESULT_KEY; with no listener yet, it keeps only the latest bundle for that key.
        parentFragmentManager.setFragmentResult(RESULT_KEY, result)
    }

    /**
     * Link taps only publish a result and leave this screen open.
     */
    private fun openUserAgreement() {
        sendResult(ACTION_USER_AGREEMENT, null)
    }

    private fun openPrivacy() {
        sendResult(ACTION_PRIVACY, null)
    }

    private fun openAgreementItem(agreement: AgreementItem) {
        sendResult(ACTION_OTHER_AGREEMENT, agreement)
    }

    private data class AgreementTerm(
        val plainText: String,
        val spannedText: CharSequence
    )

    /**
     * updateDrawState replaces the default link styling: no underline, and the configured color
     * instead of the theme link color.
     */
    private class AgreementLinkSpan(
        private val action: () -> Unit,
        private val linkColor: Int
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            action()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
            ds.color = linkColor
        }
    }
}
