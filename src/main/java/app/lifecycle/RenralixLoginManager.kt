/*
 * Runs the Renralix channel login flow. performLogin and handleSwitchAccount each launch a
 * coroutine on ShareCoroutineScope and send an authenticated user into processLoginSuccess. That
 * method fetches channel user data through PreOrderService, merges it into a new UserInfo, saves
 * it with updateUserInfo, notifies WelneVia, and then queries an order and reports the result.
 * openUserCenter separately forwards binding info to analyticsListener. Each entry point turns its
 * failures into fail or cancel callbacks with code -1.
 */
package app.lifecycle

import android.app.Activity
import app.account.AppConfig
import app.res2.ApiException
import com.welnevia.WelneVia
import com.welnevia.renralix.ChannelSDK
import com.welnevia.renralix.service.PreOrderService
import com.renralix.gamesdk.login
import com.renralix.gamesdk.openUserCenter
import com.renralix.gamesdk.queryOrder
import com.renralix.gamesdk.RenralixSdk
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import log.Logger
import org.json.JSONObject
import share.scope.ShareCoroutineScope

/**
 * RenralixSDK 登录/切换账号协调器
 */
internal object RenralixLoginManager {

    /**
     * 登录/切换账号成功后的统一处理：
     * 1. 调用 PreOrderService 完成渠道登录记录，获取 openId 等渠道专属数据
     * 2. 将渠道数据回写 SDK userInfo，并通过 updateUserInfo 持久化
     * 3. 通知渠道登录/切换成功回调
     * 4. 主动查单（queryOrder），将查单结果通知给 SDK
     */
    private suspend fun processLoginSuccess(
        activity: Activity,
        userInfo: model.UserInfo,
        channelSdk: ChannelSDK,
        isSwitch: Boolean
    ) {
        // 构建最终上报给渠道的用户数据
        val finalUserInfo = model.UserInfo().apply {
            // Only channelId and nickname are copied here, and the other fields are filled after
            // the channel query, so the incoming userInfo is left unmodified.
            channelId = userInfo.channelId
            nickname = userInfo.nickname
        }

        // 调用渠道 LoginRecord 接口，获取渠道用户数据
        val loginReqJson = JSONObject().apply {
            // The request carries the channel app id from AppConfig plus the uid and token
            // returned by the game SDK login.
            put("app_id", AppConfig.getInstance().channelAppId)
            put("uid", userInfo.uid)
            put("token", userInfo.token)
        }

        // The finally block hides the loading UI even when queryUserInfo throws. The exception
        // then propagates to the caller's catch, so no later step of this method runs.
        channelSdk.showLoading(activity)
        val platformInfo = try {
            PreOrderService.queryUserInfo(channelSdk, activity, userInfo, loginReqJson.toString())
        } finally {
            channelSdk.hideLoading()
        }

        Logger.info("RenralixLoginManager", "LoginRecord success (isSwitch=$isSwitch)")

        // 有手机号时不视为邮箱登录
        val isEmailLogin = if (userInfo.mobile.isNotEmpty()) false else userInfo.isEmailLogin

        // 将渠道用户数据回写给 finalUserInfo
        finalUserInfo.channelUserId = platformInfo.channelUserId
        // openId, extra, token and userId come from the channel response, so the game SDK token is
        // replaced here. accountName, mobile and avatar keep the login values.
        finalUserInfo.openId = platformInfo.openId
        finalUserInfo.extra = platformInfo.extra
        finalUserInfo.token = platformInfo.token
        finalUserInfo.userId = platformInfo.userId.toString()
        finalUserInfo.accountName = userInfo.accountName
        finalUserInfo.isEmailLogin = isEmailLogin
        finalUserInfo.mobile = userInfo.mobile
        finalUserInfo.avatar = userInfo.avatar

        // 通过 updateUserInfo 保存用户数据
        channelSdk.updateUserInfo(finalUserInfo)

        // 更新登录回调并通知
        if (isSwitch) {
            Logger.info("RenralixLoginManager", "Notifying switch success: ${finalUserInfo.nickname}")
            // A switch is reported through notifyLogin instead of loginListener.
            WelneVia.getInstance().notifyLogin(finalUserInfo)
        } else {
            // If no listener is registered, success is only logged, and the order query below
            // still runs.
            val loginListener = WelneVia.getInstance().loginListener
            if (loginListener != null) {
                Logger.info("RenralixLoginManager", "Notifying login listener success: ${finalUserInfo.nickname}")
                loginListener.onSuccess(finalUserInfo)
            } else {
                Logger.error("RenralixLoginManager", "LoginListener is null")
            }
        }

        // 登录后主动查单：将查单结果通知给 SDK
        try {
            // The order query runs after the login callbacks have fired. Its errors, including
            // cancellation, are caught here so they never reach the caller's catch and never turn
            // a reported success into a failure.
            val orderResult = RenralixSdk().queryOrder(activity.applicationContext)
            WelneVia.getInstance().notifyPayResult(orderResult, orderResult.orderId)
        } catch (e: CancellationException) {
            Logger.info("RenralixLoginManager", "QueryOrder cancelled")
        } catch (e: Exception) {
            Logger.error("RenralixLoginManager", "QueryOrder failed: ${e.message}")
        }
    }

    /**
     * 处理更换账号请求
     *
     * 使用已认证的 userInfo 执行统一的登录成功处理，
     * 并通知 SDK 切换账号成功（而非普通登录成功）；失败时通知切换失败。
     */
    fun handleSwitchAccount(activity: Activity, userInfo: model.UserInfo, channelSdk: ChannelSDK) {
        // Returns at once, and each call starts its own coroutine.
        ShareCoroutineScope.launch {
            try {
                Logger.info("RenralixLoginManager", "Handling switch account for: ${userInfo.nickname}")
                processLoginSuccess(activity, userInfo, channelSdk, isSwitch = true)
            } catch (e: Exception) {
                Logger.error("RenralixLoginManager", "Switch account failed: ${e.message}")
                // This catches every exception from processLoginSuccess, including a failed
                // channel query and cancellation. It reports them all as a login failure with code
                // -1, falling back to "Unknown error" when the message is null.
                WelneVia.getInstance().notifyLoginFail(-1, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * 打开 RenralixSDK 用户中心，将绑定结果回调给 analyticsListener
     */
    fun openUserCenter(activity: Activity, channelSdk: ChannelSDK) {
        ShareCoroutineScope.launch {
            try {
                // The first pair component is discarded, and only the binding info is forwarded
                // together with channelSdk.mUserInfo.
                val (_, bindingInfo) = RenralixSdk().openUserCenter(activity)

                val analyticsListener = WelneVia.getInstance().analyticsListener
                analyticsListener?.onSuccess(
                    channelSdk.mUserInfo,
                    bindingInfo
                )
            } catch (e: CancellationException) {
                // Cancellation is reported as a failure with code -1, not as a cancel callback. If
                // no listener is set, nothing is reported.
                val analyticsListener = WelneVia.getInstance().analyticsListener
                analyticsListener?.onFail(-1, "绑定取消")
            } catch (e: Exception) {
                val analyticsListener = WelneVia.getInstance().analyticsListener
                analyticsListener?.onFail(-1, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * 调用 RenralixSDK 登录，成功后执行统一的登录成功处理
     */
    fun performLogin(activity: Activity, channelSdk: ChannelSDK, extra: String, requestCode: Int) {
        ShareCoroutineScope.launch {
            try {
                // 调用游戏 SDK 登录
                val userInfo = RenralixSdk().login(activity)
                Logger.info("RenralixLoginManager", "GameSDK login success: ${userInfo.nickname}")

                // 使用统一的登录成功处理
                processLoginSuccess(activity, userInfo, channelSdk, isSwitch = false)

            } catch (e: CancellationException) {
                // This catch must stay before the generic Exception catch, or a cancelled login
                // would reach onLoginFail instead of onCancel.
                Logger.warn("RenralixLoginManager", "Login cancelled")
                val loginListener = WelneVia.getInstance().loginListener
                loginListener?.onCancel()
            } catch (e: ApiException) {
                Logger.warn("RenralixLoginManager", "GameSDK 登录失败：code=${e.code}, msg=${e.msg}")
                // ApiException is caught before Exception so its own msg field is passed to
                // onLoginFail.
                WelneVia.getInstance().onLoginFail(-1, e.msg)
            } catch (e: Exception) {
                Logger.error("RenralixLoginManager", "Login failed: ${e.message}")
                // The full exception is recorded only for errors that are neither a cancellation
                // nor an ApiException.
                Logger.logUnhandled(e)
                WelneVia.getInstance().onLoginFail(-1, e.message ?: "Unknown error")
            }
        }
    }
}
