/*
 * Runs a channel payment for one order as a coroutine. It checks the channel login and requests a
 * server preorder. Then it passes the parsed preorder fields to RenralixSdk.pay and reports the
 * outcome through WelneVia. A loading view is shown after the preorder succeeds, and
 * clearPayListTransition removes it on every exit path. Each outcome is reported exactly once, as
 * success, cancel or fail, and the timing of each stage is logged under the PayPerf tag.
 */
package app.lifecycle

import android.app.Activity
import android.os.SystemClock
import com.welnevia.BambooChannelBase
import com.welnevia.BambooCore
import com.welnevia.WelneVia
import com.renralix.gamesdk.RenralixSdk
import com.renralix.gamesdk.pay
import com.selteto.ui.manager.CallbackHolder
import java.util.UUID
import java.util.concurrent.CancellationException
import app.cps.JsonHelper
import kotlinx.coroutines.launch
import log.Logger
import model.DataBean
import model.OrderInfo
import model.PayParams
import model.RoleInfo
import com.welnevia.renralix.service.PreOrderService
import share.scope.ShareCoroutineScope

object RenralixPayManager {

    /**
     * Force clear loading — unconditionally, no UI state matching.
     */
    private fun clearPayListTransition() {
        // Drops the pending callback set by showPayListTransition, then dismisses the loading
        // view. Any Throwable is logged and swallowed, so cleanup cannot stop the outcome report
        // that follows it.
        try {
            CallbackHolder.clearPending()
            BambooCore.getInstance().webViewHelper.dismissLoading()
        } catch (e: Throwable) {
            Logger.warnWithThrowable("RenralixPayManager", "clearPayListTransitionLoading failed", e)
        }
    }

    private fun showPayListTransition(activity: Activity) {
        // Shows loading on the given activity and parks refreshPayState as the pending callback.
        // Errors are only logged, so a failure here does not abort the payment.
        try {
            BambooCore.getInstance().webViewHelper.showLoadingOnMain(activity)
            CallbackHolder.setPending {
                refreshPayState()
            }
        } catch (e: Throwable) {
            Logger.warnWithThrowable("RenralixPayManager", "showPayListTransitionLoading failed", e)
        }
    }

    /**
     * Pending callback body; it dismisses the loading view, which is the same as the second step
     * of clearPayListTransition.
     */
    private fun refreshPayState() {
        BambooCore.getInstance().webViewHelper.dismissLoading()
    }

    fun performPay(activity: Activity, channelSdk: BambooChannelBase, orderInfo: OrderInfo, roleInfo: RoleInfo) {
        // One trace id per call, shared by the fail and success reports and the bamboo_pay_order
        // event; the cancel report does not carry it.
        val paymentTraceId = UUID.randomUUID().toString()
        // performPay returns at once. Results reach the caller only through the WelneVia report
        // calls inside this coroutine.
        ShareCoroutineScope.launch {
            val perfStart = SystemClock.elapsedRealtime()
            Logger.info("PayPerf", "renralix.pay.start cpOrderId=${orderInfo.cpOrderId}, itemId=${orderInfo.itemId}, money=${orderInfo.money}, thread=${Thread.currentThread().name}")
            try {
                // Check login
                val userInfo = channelSdk.mUserInfo
                // Without a channel user, no preorder is attempted; the failure is reported with
                // code -1 and the coroutine ends.
                if (userInfo == null) {
                    Logger.info("PayPerf", "renralix.pay.no_login total=${SystemClock.elapsedRealtime() - perfStart}ms")
                    WelneVia.getInstance().reportPayFail(orderInfo.cpOrderId, -1, "请先登录", paymentTraceId)
                    return@launch
                }

                // Preorder API call
                val t1 = SystemClock.elapsedRealtime()
                Logger.info("PayPerf", "renralix.pre_order.start sinceStart=${t1 - perfStart}ms")
                // Any exception from the preorder jumps to the catch blocks before loading is
                // shown. The unconditional cleanup there still runs harmlessly.
                val dataJson = PreOrderService.preOrder(channelSdk, activity, orderInfo, roleInfo, null)

                showPayListTransition(activity)
                Logger.info("PayPerf", "renralix.pre_order.success cost=${SystemClock.elapsedRealtime() - t1}ms, total=${SystemClock.elapsedRealtime() - perfStart}ms")

                val t2 = SystemClock.elapsedRealtime()
                // Parsed values move on under other names: title holds cp_order_id, cancelText
                // item_id, confirmText item, duration money and count num. For example, money 600
                // lands in dataBean.duration and in the event's money field.
                val title = dataJson.getString("cp_order_id")
                val message = dataJson.getString("item_id")
                val cancelText = dataJson.getString("item")
                val confirmText = dataJson.getInt("money", -1)
                val duration = dataJson.getInt("num", -1)
                val url = dataJson.getString("custom")
                val payload = dataJson.getString("notify_url")
                val status = dataJson.getInt("ts", -1)
                val token = dataJson.getString("sign")
                val serverId = dataJson.getString("server_id")
                val roleId = dataJson.getString("role_id")
                val roleName = dataJson.getString("role_name")
                Logger.info("PayPerf", "renralix.pre_order.parse cost=${SystemClock.elapsedRealtime() - t2}ms, orderId=$title")

                val dataBean = DataBean()
                dataBean.title = title
                // message takes the caller's cpOrderId, while title holds the server's
                // cp_order_id.
                dataBean.message = orderInfo.cpOrderId
                dataBean.cancelText = message
                dataBean.confirmText = cancelText
                dataBean.duration = confirmText
                dataBean.count = duration
                dataBean.url = url
                dataBean.payload = payload
                dataBean.status = status
                dataBean.token = token

                val payParams = PayParams()
                var userId = 0
                // A missing or non-numeric channel user id falls back to 0
                try { userId = channelSdk.mUserInfo.channelUserId.toInt() } catch (e: Exception) {}
                payParams.userId = userId
                payParams.serverId = serverId
                payParams.roleId = roleId
                payParams.roleName = roleName

                // A null or empty currency is reported as RMB; any other value, such as USD,
                // passes through unchanged.
                val currency = if (orderInfo.currency.isNullOrEmpty()) "RMB" else orderInfo.currency
                val eventParams = JsonHelper()
                eventParams.putString("payment_trace_id", paymentTraceId)
                eventParams.putString("order_id", title)
                eventParams.putInt("money", confirmText)
                eventParams.putString("server_id", serverId)
                eventParams.putString("role_id", roleId)
                eventParams.putString("item_id", message)
                eventParams.putString("currency", currency)
                val t3 = SystemClock.elapsedRealtime()
                // Sent before the payment call, so the event records an attempt whatever the later
                // outcome.
                channelSdk.sendEvent("bamboo_pay_order", eventParams)
                Logger.info("PayPerf", "renralix.pay_event.sent cost=${SystemClock.elapsedRealtime() - t3}ms")

                Logger.info("PayPerf", "renralix.game_pay.start sinceStart=${SystemClock.elapsedRealtime() - perfStart}ms")
                val sdk = RenralixSdk()
                // When this call returns without throwing, its result is passed to
                // reportPaySuccess.
                val result = sdk.pay(activity, dataBean, payParams)
                Logger.info("RenralixPayManager", "Pay onComplete: ${result.summary}")

                Logger.info("PayPerf", "renralix.game_pay.complete total=${SystemClock.elapsedRealtime() - perfStart}ms")
                clearPayListTransition()
                WelneVia.getInstance().reportPaySuccess(result, orderInfo.cpOrderId, paymentTraceId)
            } catch (e: CancellationException) {
                Logger.info("RenralixPayManager", "Pay onCancel: ${orderInfo.cpOrderId}")
                Logger.info("PayPerf", "renralix.pay.cancel total=${SystemClock.elapsedRealtime() - perfStart}ms, msg=${e.message ?: ""}")
                clearPayListTransition()
                WelneVia.getInstance().reportPayCancel(orderInfo.cpOrderId)
            } catch (e: Exception) {
                Logger.error("RenralixPayManager", "Pay onFail: ${e.message}")
                Logger.info("PayPerf", "renralix.pay.fail total=${SystemClock.elapsedRealtime() - perfStart}ms, msg=${e.message ?: ""}")
                clearPayListTransition()
                // Every other exception, including preorder and parsing errors, becomes a fail
                // report with code -1 and the exception message, or Unknown error when the message
                // is null.
                WelneVia.getInstance().reportPayFail(orderInfo.cpOrderId, -1, e.message ?: "Unknown error", paymentTraceId)
            }
        }
    }
}
