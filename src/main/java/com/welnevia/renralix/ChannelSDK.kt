/*
 * Connects the channel to BambooChannelBase by forwarding each platform call to one of three
 * managers: lifecycle (init, agreement, exit, float ball, logout), login (login, user centre) and
 * pay. Login, user centre and pay pass this instance along with the call. updateUserInfo stores
 * the logged-in user in the inherited mUserInfo. init hands the event callback and this instance
 * to the lifecycle manager.
 */
package com.welnevia.renralix

import android.app.Activity
import app.account.JsonResultCallback
import app.lifecycle.RenralixLifecycleManager as ChannelLifecycleManager
import app.lifecycle.RenralixLoginManager as ChannelLoginManager
import app.lifecycle.RenralixPayManager as ChannelPayManager
import com.welnevia.BambooChannelBase
import com.welnevia.FeatureFlags
import model.OrderInfo
import model.RoleInfo
import model.UserInfo

/**
 * 渠道 SDK 具体实现
 */
class ChannelSDK : BambooChannelBase() {

    override fun hasSupport(): FeatureFlags {
        // FeatureFlags(exit, floatBall, logout, userCenter, skuDetail, guestUpgrade): the account
        // covers logout and the user centre.
        return FeatureFlags(true, true, true, true, false, false)
    }


    override fun init(activity: Activity, eventPenetrateCallback: JsonResultCallback) {
        ChannelLifecycleManager.init(activity, eventPenetrateCallback, this)
    }

    override fun acceptAgreement(activity: Activity) {
        ChannelLifecycleManager.performAcceptAgreement(activity)
    }


    override fun exit(activity: Activity) {
        ChannelLifecycleManager.performExit(activity)
    }

    /**
     * The activity argument is not passed on; only the visibility flag reaches the manager.
     */
    override fun enableFloatBall(activity: Activity, visible: Boolean) {
        ChannelLifecycleManager.enableFloatBall(visible)
    }

    override fun userCenter(activity: Activity) {
        ChannelLoginManager.openUserCenter(activity, this)
    }

    override fun logout(activity: Activity, enforce: Boolean, restartActivity: Boolean) {
        ChannelLifecycleManager.logout(activity, enforce, restartActivity)
    }

    override fun pay(ac: Activity, orderInfo: OrderInfo, roleInfo: RoleInfo) {
        ChannelPayManager.performPay(ac, this, orderInfo, roleInfo)
    }

    override fun login(activity: Activity, accountType: String?, extraData: Int) {
        // A null accountType is passed on as "".
        ChannelLoginManager.performLogin(activity, this, accountType ?: "", extraData)
    }

    /**
     * Replaces the inherited mUserInfo outright with no merging, so the latest call wins.
     */
    fun updateUserInfo(userInfo: UserInfo) {
        mUserInfo = userInfo
    }




    companion object {
        private const val TAG = "ChannelSDK"
    }
}
