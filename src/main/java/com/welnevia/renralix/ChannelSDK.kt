package com.welnevia.renralix

import android.app.Activity
import app.account.JsonResultCallback
import app.lifecycle.ChannelLifecycleManager
import app.lifecycle.ChannelLoginManager
import app.lifecycle.ChannelPayManager
import com.welnevia.ChannelBase
import com.welnevia.FeatureFlags
import model.OrderInfo
import model.RoleInfo
import model.UserInfo

/**
 * 渠道 SDK 具体实现
 */
class ChannelSDK : ChannelBase() {

    /**
     * Only float ball, account and payment are on. Callers should not expect top-up, real-name or
     * anti-addiction from this channel.
     */
    override fun hasSupport(): FeatureFlags {
        return FeatureFlags(
            hasFloatBall = true,
            hasAccount = true,
            hasPayment = true,
            hasTopupActivity = false,
            hasRealNameRegistration = false,
            hasAntiAddiction = false
        )
    }


    override fun init(activity: Activity, eventPenetrateCallback: JsonResultCallback) {
        // This instance is passed on, so the lifecycle manager can call back into it.
        ChannelLifecycleManager.init(activity, eventPenetrateCallback, this)
    }

    override fun acceptAgreement(activity: Activity) {
        ChannelLifecycleManager.acceptAgreement(activity)
    }


    override fun exit(activity: Activity) {
        ChannelLifecycleManager.exit(activity)
    }

    override fun enableFloatBall(activity: Activity, visible: Boolean) {
        // The activity argument is not used; only visibility is passed on.
        ChannelLifecycleManager.enableFloatBall(visible)
    }

    override fun userCenter(activity: Activity) {
        ChannelLoginManager.performLogin(activity, this)
    }

    override fun logout(activity: Activity, enforce: Boolean, restartActivity: Boolean) {
        ChannelLifecycleManager.logout(activity, enforce, restartActivity)
    }

    override fun pay(ac: Activity, orderInfo: OrderInfo, roleInfo: RoleInfo) {
        ChannelPayManager.performPay(ac, this, orderInfo, roleInfo)
    }

    override fun login(activity: Activity, accountType: String?, extraData: Int) {
        // accountType may be null and is passed on unchanged.
        ChannelLoginManager.openUserCenter(activity,this,accountType,extraData)
    }

    fun updateUserInfo(userInfo: UserInfo) {
        // Replaces the base class's mUserInfo with the given instance.
        mUserInfo = userInfo
    }




    companion object {
        private const val TAG = "ChannelSDK"
    }
}
