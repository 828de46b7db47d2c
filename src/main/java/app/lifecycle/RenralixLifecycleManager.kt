/*
 * Bridges the RenralixSdk to the WelneVia callback hub. init sets up the SDK with the configured
 * app id and routes its logout and account-change events to WelneVia and RenralixLoginManager; the
 * other methods each wrap one SDK call. Every method catches its exceptions, and some also report
 * them to WelneVia with code -1. Exit and agreement acceptance run in ShareCoroutineScope, so they
 * finish after their caller returns.
 */
package app.lifecycle

import android.app.Activity
import com.welnevia.WelneVia
import com.welnevia.renralix.ChannelSDK
import com.renralix.gamesdk.acceptAgreement
import com.renralix.gamesdk.exit
import com.renralix.gamesdk.RenralixSdk
import app.account.AppConfig
import app.account.JsonResultCallback
import log.Logger
import model.UserInfo
import share.scope.ShareCoroutineScope
import kotlinx.coroutines.launch

object RenralixLifecycleManager {

    fun init(activity: Activity, welneVia: JsonResultCallback?, channelSdk: ChannelSDK) {
        try {
            val appId = AppConfig.getInstance().getAppId()
            RenralixSdk.init(activity, appId, welneVia)

            // A confirmed logout reports success, and a cancelled one reports a failure with code
            // -1 and an empty message.
            RenralixSdk.setLogoutListener(object : RenralixSdk.LogoutListener {
                override fun onSuccess() {
                    WelneVia.getInstance().onLogoutSuccess()
                }
                override fun onCancel() {
                    WelneVia.getInstance().onLogoutFail(-1, "")
                }
            })

            // The listener keeps the activity and channelSdk passed to init, so account switches
            // use them for as long as the SDK holds this listener.
            RenralixSdk.setAccountChangeListener(object : RenralixSdk.AccountChangeListener {
                override fun onAccountChanged(userInfo: UserInfo) {
                    RenralixLoginManager.handleSwitchAccount(activity, userInfo, channelSdk)
                }
            })

            // Reached only after init and both listeners are set. If any of these throws, no
            // success is reported; the error is logged and an init failure is reported.
            WelneVia.getInstance().onChannelInitSuccess()
        } catch (e: Exception) {
            Logger.logUnhandled(e)
            Logger.error("RenralixLifecycleManager", "Init failed: " + e.message) 
            // A null exception message is reported as "Unknown error".
            WelneVia.getInstance().onInitFail(-1, e.message ?: "Unknown error")
        }
    }

    fun logout(activity: Activity, showUI: Boolean, showFloatBall: Boolean) {
        // Failures here are only logged, so WelneVia gets no logout callback when the call throws.
        try {
            RenralixSdk.logoutWithConfirm(activity, showUI, showFloatBall)
        } catch (e: Exception) {
            Logger.error("RenralixLifecycleManager", "Logout failed: " + e.message) 
        }
    }

    fun performExit(activity: Activity) {
        ShareCoroutineScope.launch {
            try {
                RenralixSdk().exit(activity)
                WelneVia.getInstance().onInitSuccess()
            } catch (e: Exception) {
                Logger.error("RenralixLifecycleManager", "Exit failed: " + e.message) 
                WelneVia.getInstance().onInitFail(-1, e.message ?: "Unknown error")
            }
        }
    }

    fun performAcceptAgreement(activity: Activity) {
        // dispatchDeepLink runs whether acceptAgreement completes or throws, so deep-link dispatch
        // never waits on a successful acceptance.
        ShareCoroutineScope.launch {
            try {
                RenralixSdk().acceptAgreement(activity)
                WelneVia.getInstance().dispatchDeepLink()
            } catch (e: Exception) {
                Logger.error("RenralixLifecycleManager", "AcceptAgreement failed: " + e.message) 
                WelneVia.getInstance().dispatchDeepLink()
            }
        }
    }

    fun enableFloatBall(enable: Boolean) {
        // Failures are only logged, and no result reaches WelneVia.
        try {
            RenralixSdk.setFloatBallEnabled(enable)
        } catch (e: Exception) {
            Logger.error("RenralixLifecycleManager", "EnableFloatBall failed: " + e.message) 
        }
    }

}
