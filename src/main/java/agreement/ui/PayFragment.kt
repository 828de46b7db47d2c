/*
 * Lets the user pick a payment channel and start a payment through a PayHandler. The handler is
 * either set directly or looked up in FragmentUiManager by the session id in the arguments. On
 * creation and on each resume, the fragment asks the handler for channels unless a load is pending
 * or channels are already held. It renders them as selectable rows, preselecting the saved channel
 * or the first one. Confirm starts payment for the selection; close, back and stage errors call
 * the handler's onCancel and then dismiss. Handler callbacks are reposted to the UI thread before
 * they touch any state.
 */
package agreement.ui

import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import app.cps.ChannelChecker
import app.cps.ToastUtils
import app.res.dimen.DimenIds
import base.BaseFragment
import com.selteto.ui.manager.CallbackHolder
import com.selteto.ui.manager.FragmentUiManager
import dialogs.ViewScaleHelper
import log.Logger
import sdk.resources.DrawableRes
import sdk.resources.IdRes
import sdk.resources.LayoutRes
import util.ThreadUtils
import java.util.Locale

class PayFragment : BaseFragment() {
    /**
     * One selectable channel. The name identifies it to the handler and to ChannelChecker, the
     * title is shown on its row, and iconKey together with the name picks the logo.
     */
    data class PayChannelOption(
        val name: String,
        val title: String,
        val iconKey: String
    )

    /**
     * The fragment closes only when success is true, and it toasts any non-blank errorMessage.
     */
    interface PayResultListener {
        fun onPayResult(success: Boolean, errorMessage: String?)
    }

    interface ChannelsListener {
        fun onChannelsLoaded(channels: List<PayChannelOption>)
    }

    /**
     * The fragment reposts its listener callbacks to the UI thread, so the handler can invoke them
     * from another thread.
     */
    interface PayHandler {
        fun startPay(channelName: String, listener: PayResultListener)
        fun loadChannels(listener: ChannelsListener)
        fun onCancel()
    }

    private var productNameText: TextView? = null
    private var amountText: TextView? = null
    private var confirmButton: TextView? = null
    private var channelScroll: ScrollView? = null
    private var channelContainer: LinearLayout? = null
    private var payHandler: PayHandler? = null
    /**
     * The chosen channel's name; it is restored from the saved state or the launch arguments and
     * written back in onSaveInstanceState.
     */
    private var selectedChannelName: String? = null
    /**
     * Prevents loadChannels from sending a second request while one is pending.
     */
    private var channelsLoading = false
    /**
     * True between startPay and its result; it blocks repeat confirms and keeps the button
     * disabled.
     */
    private var paying = false
    /**
     * Belongs to the fragment rather than the view and is not cleared in onDestroyView, so a
     * recreated view can show it without reloading.
     */
    private val channels = mutableListOf<PayChannelOption>()

    fun setPayHandler(handler: PayHandler?) {
        payHandler = handler
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val startAt = SystemClock.elapsedRealtime()
        Logger.info(
            "PayPerf",
            "pay_fragment.create.start savedState=${savedInstanceState != null}, thread=${Thread.currentThread().name}"
        )
        val view = inflater.inflate(LayoutRes.fragment_pay_list, container, false)
        Logger.info("PayPerf", "pay_fragment.inflate cost=${SystemClock.elapsedRealtime() - startAt}ms")
        view.isClickable = true
        productNameText = view.findViewById(IdRes.tv_product_name)
        amountText = view.findViewById(IdRes.tv_pay_amount)
        loadTypeface(view)
        confirmButton = view.findViewById(IdRes.tv_pay_confirm)
        channelScroll = view.findViewById(IdRes.scroll_pay_channels)
        channelContainer = view.findViewById(IdRes.layout_pay_channels)

        view.findViewById<View>(IdRes.iv_close).setOnClickListener {
            cancelPay()
        }
        confirmButton?.setOnClickListener {
            confirmPay()
        }
        // 优先使用保存的状态，否则读取启动参数
        selectedChannelName = (savedInstanceState ?: arguments)?.getString(KEY_SELECTED_CHANNEL)
        bindHeader()
        Logger.info("PayPerf", "pay_fragment.bind_header cost=${SystemClock.elapsedRealtime() - startAt}ms")
        updateConfirmState()
        registerBackHandler()
        // When the fragment outlives its view, the held channels are rendered into the new view;
        // the loadChannels call that follows then skips because the list is not empty.
        if (channels.isNotEmpty()) {
            updateChannels(channels.toList())
        }
        loadChannels()
        Logger.info("PayPerf", "pay_fragment.create.end cost=${SystemClock.elapsedRealtime() - startAt}ms")
        // Runs CallbackHolder's pending work on a later main-loop pass, after onCreateContentView
        // has returned the view.
        view.post { CallbackHolder.invokePending() }
        ViewScaleHelper.attach(
            activity,
            view.findViewById<View?>(IdRes.layout_pay_dialog)
        )

        return view
    }

    override fun onStageError(stage: String, error: Throwable?) {
        super.onStageError(stage, error)
        // Posted to the main handler so that the cancel and the dismiss run on the UI thread,
        // whichever thread reported the error.
        ThreadUtils.getMainHandler().post {
            getPayHandler()?.onCancel()
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.info("PayPerf", "pay_fragment.resume thread=${Thread.currentThread().name}")
        // Does nothing while a load is pending or once channels are held, so only an empty list
        // leads to a new request.
        loadChannels()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SELECTED_CHANNEL, selectedChannelName)
    }

    override fun onDestroyView() {
        productNameText = null
        amountText = null
        confirmButton = null
        channelScroll = null
        channelContainer = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Skipped during a configuration change so the session's pay listener stays registered and
        // the recreated fragment can still find it.
        if (activity?.isChangingConfigurations != true) {
            FragmentUiManager.removePayListener(arguments?.getString(ARG_PAY_SESSION_ID))
        }
        super.onDestroy()
    }

    private fun bindHeader() {
        val productName = arguments?.getString(ARG_PRODUCT_NAME).orEmpty()
        productNameText?.apply {
            text = productName
            visibility = if (productName.isBlank()) View.GONE else View.VISIBLE
        }

        // The amount is in fen; a missing key gives 0, which shows as ¥0.00.
        val moneyFen = arguments?.getInt(ARG_MONEY_FEN) ?: 0
        amountText?.text = formatAmount(moneyFen)
    }

    private fun loadTypeface(view: View) {
        val startAt = SystemClock.elapsedRealtime()
        // A missing or unreadable font asset is ignored, and the default typeface is kept.
        runCatching {
            amountText?.typeface = Typeface.createFromAsset(view.context.assets, "RenralixSdk_Barlow.ttf")
        }
        Logger.info("PayPerf", "pay_fragment.typeface cost=${SystemClock.elapsedRealtime() - startAt}ms")
    }

    private fun formatAmount(moneyFen: Int): String {
        // Divides by 100 and rounds to two places, so 12345 fen shows as ¥123.45; Locale.US keeps
        // a dot as the decimal separator.
        return String.format(Locale.US, "¥%.2f", moneyFen / 100f)
    }

    private fun cancelPay() {
        getPayHandler()?.onCancel()
        dismiss()
    }

    private fun registerBackHandler() {
        // Bound to the view lifecycle, so the back callback is removed along with the view and is
        // not added again on top of the old one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancelPay()
            }
        })
    }

    private fun loadChannels() {
        val startAt = SystemClock.elapsedRealtime()
        if (channelsLoading || channels.isNotEmpty()) {
            Logger.info("PayPerf", "pay_fragment.load_channels.skip loading=$channelsLoading, count=${channels.size}")
            return
        }
        val handler = getPayHandler()
        // Without a handler nothing can be listed or paid, so the fragment tells the user and
        // closes.
        if (handler == null) {
            Logger.info(
                "PayPerf",
                "pay_fragment.load_channels.no_callback cost=${SystemClock.elapsedRealtime() - startAt}ms"
            )
            ToastUtils.show(getHostContext(), "当前支付功能暂不可用")
            dismiss()
            return
        }

        channelsLoading = true
        showLoading(true)
        Logger.info("PayPerf", "pay_fragment.load_channels.start")
        handler.loadChannels(object : ChannelsListener {
            override fun onChannelsLoaded(channels: List<PayChannelOption>) {
                Logger.info(
                    "PayPerf",
                    "pay_fragment.load_channels.success_callback cost=${SystemClock.elapsedRealtime() - startAt}ms, count=${channels.size}, thread=${Thread.currentThread().name}"
                )
                // Loading state is reset before the isAdded check, so a detached fragment is not
                // left marked as loading.
                activity?.runOnUiThread {
                    val uiStartAt = SystemClock.elapsedRealtime()
                    channelsLoading = false
                    showLoading(false)
                    if (!isAdded) {
                        Logger.info("PayPerf", "pay_fragment.load_channels.success_ui_not_added")
                        return@runOnUiThread
                    }
                    updateChannels(channels)
                    Logger.info(
                        "PayPerf",
                        "pay_fragment.load_channels.success_ui cost=${SystemClock.elapsedRealtime() - uiStartAt}ms"
                    )
                }
            }
        })
        Logger.info(
            "PayPerf",
            "pay_fragment.load_channels.invoke_return cost=${SystemClock.elapsedRealtime() - startAt}ms"
        )
    }

    private fun updateChannels(newChannels: List<PayChannelOption>) {
        val startAt = SystemClock.elapsedRealtime()
        Logger.info("PayPerf", "pay_fragment.update_channels.start count=${newChannels.size}")
        // Replaces the whole list. An empty result disables confirm, shows a toast and closes the
        // fragment.
        channels.clear()
        channels += newChannels
        if (channels.isEmpty()) {
            updateConfirmState()
            ToastUtils.show(getHostContext(), "当前支付功能暂不可用")
            dismiss()
            return
        }
        // A previous choice is kept while it is still offered; otherwise the first channel is
        // selected. For example, a saved wx with [ali, wx] stays wx, and a saved wx with [ali]
        // becomes ali.
        if (channels.none { it.name == selectedChannelName }) {
            selectedChannelName = channels.first().name
        }
        renderChannels()
        updateConfirmState()
        Logger.info(
            "PayPerf",
            "pay_fragment.update_channels.end cost=${SystemClock.elapsedRealtime() - startAt}ms"
        )
    }

    private fun renderChannels() {
        val startAt = SystemClock.elapsedRealtime()
        val container = channelContainer ?: return
        // Rebuilds every row on each change because the selection sets each row's background and
        // check mark.
        container.removeAllViews()
        channels.forEachIndexed { index, channel ->
            container.addView(createChannelView(channel, index))
        }
        adjustListHeight()
        Logger.info(
            "PayPerf",
            "pay_fragment.render_channels cost=${SystemClock.elapsedRealtime() - startAt}ms, count=${channels.size}"
        )
    }

    private fun adjustListHeight() {
        val scroll = channelScroll ?: return
        // For more than two channels the height is 2h + 2s + h/2, with h the item height and s the
        // spacing; h=100px and s=24px give 298px, so the third row shows by half. Two or fewer
        // channels wrap their content.
        val newHeight = if (channels.size > 2) {
            val itemHeight = resources.getDimensionPixelSize(DimenIds.bamboo_dp_50)
            val itemSpace = resources.getDimensionPixelSize(DimenIds.bamboo_dp_12)
            // 显示完整 2 个 + 第 3 个露出一半
            itemHeight * 2 + itemSpace * 2 + itemHeight / 2
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Layout params are reassigned only when the height actually changes, which avoids a
        // needless relayout.
        if (scroll.layoutParams.height != newHeight) {
            scroll.layoutParams = scroll.layoutParams.also { it.height = newHeight }
        }
    }

    private fun createChannelView(channel: PayChannelOption, index: Int): View {
        val view = layoutInflater.inflate(LayoutRes.item_pay_channel, channelContainer, false)
        val selectedBg = if (channel.name == selectedChannelName) {
            DrawableRes.iv_pay_selected
        } else {
            DrawableRes.iv_pay_unselected
        }
        view.setBackgroundResource(selectedBg)
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            view.resources.getDimensionPixelSize(DimenIds.bamboo_dp_50)
        ).apply {
            // Only rows after the first get a top gap, matching the spacing that adjustListHeight
            // counts.
            if (index > 0) {
                topMargin = view.resources.getDimensionPixelSize(DimenIds.bamboo_dp_12)
            }
        }
        // If the channel's app is not installed, ensureChannelInstalled shows a toast and the
        // selection stays unchanged.
        view.setOnClickListener {
            if (!ensureChannelInstalled(channel)) {
                return@setOnClickListener
            }
            selectedChannelName = channel.name
            renderChannels()
            updateConfirmState()
        }
        view.findViewById<ImageView>(IdRes.iv_pay_channel_logo)
            .setImageResource(getChannelIcon(channel))
        view.findViewById<TextView>(IdRes.tv_pay_channel_title).text = channel.title
        view.findViewById<ImageView>(IdRes.iv_pay_channel_checked).visibility =
            if (channel.name == selectedChannelName) View.VISIBLE else View.GONE
        return view
    }

    /**
     * Matches iconKey and name case-insensitively. The ali checks come first, so they win when
     * both match, and any unmatched channel falls back to the alipay logo.
     */
    private fun getChannelIcon(channel: PayChannelOption): Int {
        val payText = channel.iconKey.lowercase()
        val flagText = channel.name.lowercase()
        return when {
            payText.contains("alipay") || flagText.contains("ali") -> DrawableRes.iv_pay_logo_alipay
            payText.contains("wpay") || payText.contains("wechat") ||
                flagText.contains("wx") || flagText.contains("wechat") -> DrawableRes.iv_pay_logo_wxpay
            else -> DrawableRes.iv_pay_logo_alipay
        }
    }

    private fun getPayHandler(): PayHandler? {
        // The directly set handler wins. Otherwise the listener registered under this session id
        // is used, and onDestroy removes that same listener.
        return payHandler ?: FragmentUiManager.getPayListener(arguments?.getString(ARG_PAY_SESSION_ID))
    }

    private fun updateConfirmState() {
        // Enabled only with channels, a non-blank selection and no payment in flight; when
        // disabled, the button is drawn at 60% opacity.
        val enabled = channels.isNotEmpty() && !selectedChannelName.isNullOrBlank() && !paying
        confirmButton?.apply {
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.6f
        }
    }

    private fun confirmPay() {
        if (paying) {
            return
        }
        val channelName = selectedChannelName
        val handler = getPayHandler()
        // Shows the unavailable toast but keeps the fragment open, unlike loadChannels, which
        // closes it.
        if (channelName.isNullOrBlank() || handler == null) {
            ToastUtils.show(getHostContext(), "当前支付功能暂不可用")
            return
        }
        val selectedChannel = channels.firstOrNull { it.name == channelName }
        // A selection that is not in the current list skips the install check and is still passed
        // to startPay.
        if (selectedChannel != null && !ensureChannelInstalled(selectedChannel)) {
            return
        }
        // Set before startPay so that a result delivered at once still finds paying set, and any
        // further tap is ignored.
        paying = true
        showLoading(true)
        updateConfirmState()
        handler.startPay(channelName, object : PayResultListener {
            override fun onPayResult(success: Boolean, errorMessage: String?) {
                activity?.runOnUiThread {
                    // Payment state is reset even when the fragment is detached, and a failed
                    // payment leaves the fragment open for another try.
                    paying = false
                    showLoading(false)
                    if (!isAdded) {
                        return@runOnUiThread
                    }
                    updateConfirmState()
                    if (!errorMessage.isNullOrBlank()) {
                        ToastUtils.show(getHostContext(), errorMessage)
                    }
                    if (success) {
                        dismiss()
                    }
                }
            }
        })
    }

    private fun ensureChannelInstalled(channel: PayChannelOption): Boolean {
        // When the channel's app is missing, the toast names it by status.displayName.
        val status = ChannelChecker.check(getHostContext(), channel.name)
        if (status.isInstalled) {
            return true
        }
        ToastUtils.show(getHostContext(), "请先安装${status.displayName}")
        return false
    }

    companion object {
        /**
         * Argument and saved-state keys; ARG_PAY_SESSION_ID links this fragment to its pay
         * listener in FragmentUiManager.
         */
        private const val ARG_PRODUCT_NAME = "arg_product_name"
        private const val ARG_MONEY_FEN = "arg_money_fen"
        private const val ARG_PAY_SESSION_ID = "arg_pay_session_id"
        private const val KEY_SELECTED_CHANNEL = "key_selected_channel_name"
    }
}
