/*
 * Builds LoginResult values; success turns a UserInfo into a JSON string via JsonHelper, replacing
 * null fields with empty strings.
 */
package com.mibelix.game

import app.cps.JsonHelper
import app.sdk.PreferenceStore
import com.welnevia.BambooCore
import model.UserInfo

/**
 * 登录结果
 */
internal object LoginResults {
    @JvmStatic
    fun cancel(): LoginResult = LoginResult.LoginCancel

    @JvmStatic
    fun failed(msg:String): LoginResult = LoginResult.LoginFailed(msg)

    @JvmStatic
    fun success(userInfo: UserInfo): LoginResult {
        val helper = JsonHelper().apply {
            putString("userName", userInfo.userName ?: "")
            putString("token", userInfo.token ?: "")
            putString("open_id", userInfo.openId ?: "")
            putString("channel_user_id", userInfo.channelUserId ?: "")
            putString("uid", userInfo.uid)
            putBoolean("is_guest", userInfo.isGuest)
            putInt("age", userInfo.age)
            putString("msg", "success")
            // 这里要填客户端账号的类型
            val accountType = userInfo.accountType?: ""
            // With no account type on the user, the stored login_type preference is used, and if
            // it is non-empty it is also written back into the passed userInfo, mutating it.
            if (accountType.isEmpty()){
                val bindType = PreferenceStore.getStringSetting("login_type", "")
                bindType?.takeIf {
                    it.isNotEmpty()
                }?.also {
                    userInfo.run {
                        this.accountType = it
                    }
                }
                // A null preference value is written as an empty string.
                putString("account_type", bindType ?: "")
            }else{
                putString("account_type", accountType)
            }
            // Read from BambooCore's current user, not from the userInfo passed in.
            putBoolean("is_white",BambooCore.getInstance().userInfo.isWhite)
        }
        // The payload is whatever helper.toString() produces from the fields above.
        return LoginResult.LoginSuccess(helper.toString())
    }
}
