/*
 * Turns two callback-style BambooChannelBase calls into suspending functions. Each one suspends
 * the caller, hands the channel an anonymous Callback, and either resumes with the callback's
 * result or throws an Exception built from the failure code and message. The object holds no
 * state, so calls may run at the same time. Cancelling the waiting coroutine only stops the wait:
 * the channel call keeps going, and its later answer is dropped by the isActive checks.
 */
package com.welnevia.renralix.service

import android.app.Activity
import app.cps.JsonHelper
import callback.Callback
import com.welnevia.BambooChannelBase
import com.welnevia.model.BambooUserInfo
import kotlinx.coroutines.suspendCancellableCoroutine
import model.OrderInfo
import model.RoleInfo
import model.UserInfo
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspending form of the channel's two Bamboo server calls: the login record after a channel
 * login, and the order created before a channel payment. A server failure is thrown.
 */
object PreOrderService {

    /**
     * Reports the channel login to the Bamboo server (BambooChannelBase.loginRecord) and returns
     * the Bamboo user it answers with.
     *
     * @param loginData the login request JSON, sent to the server as the record's data
     */
    suspend fun queryUserInfo(
        channelSdk: BambooChannelBase,
        activity: Activity,
        userInfo: UserInfo,
        loginData: String
    ): BambooUserInfo = suspendCancellableCoroutine { continuation ->
        channelSdk.loginRecord(activity, userInfo, loginData, object : Callback<BambooUserInfo> {
            // The isActive check drops a callback that arrives after cancellation or after a first
            // answer, since resuming a continuation twice throws.
            override fun onSuccess(result: BambooUserInfo) {
                if (continuation.isActive) continuation.resume(result)
            }

            override fun onFail(code: Int, msg: String?) {
                if (continuation.isActive) {
                    // The thrown message carries both values: code 500 with msg null gives
                    // "LoginRecord failed: code=500, msg=null".
                    continuation.resumeWithException(Exception("LoginRecord failed: code=$code, msg=$msg"))
                }
            }
        })
    }

    /**
     * Creates the order on the Bamboo server (BambooChannelBase.preOrder) and returns its data.
     */
    suspend fun preOrder(
        channelSdk: BambooChannelBase,
        activity: Activity,
        orderInfo: OrderInfo,
        roleInfo: RoleInfo,
        level: HashMap<String, String>?
    ): JsonHelper = suspendCancellableCoroutine { continuation ->
        channelSdk.preOrder(activity, orderInfo, roleInfo, level, object : Callback<JsonHelper> {
            override fun onSuccess(result: JsonHelper) {
                if (continuation.isActive) continuation.resume(result)
            }

            override fun onFail(code: Int, msg: String?) {
                if (continuation.isActive) {
                    // The code is kept only when msg is null: onFail(3, "timeout") throws
                    // Exception("timeout"), while onFail(3, null) throws "PreOrder failed:
                    // code=3".
                    continuation.resumeWithException(Exception(msg ?: "PreOrder failed: code=$code"))
                }
            }
        })
    }
}
