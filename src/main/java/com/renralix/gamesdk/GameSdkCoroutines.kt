/*
 * Turns the SDK's callback-based calls into suspend functions: each one starts an SDK call with a
 * one-shot callback and suspends until that callback resumes with a result, throws an exception,
 * or cancels the coroutine when the user cancels. Login goes through a listener slot on the SDK
 * object, which is cleared after any outcome and on coroutine cancellation. Both payment-shaped
 * calls adapt a PayCallback with asLoginCallback to fit the SDK's LoginCallback parameter. Every
 * callback checks isActive first, so a callback that arrives after cancellation, or a second one,
 * is dropped.
 */
@file:JvmName("GameSdkCoroutines")

package com.renralix.gamesdk

import android.app.Activity
import android.content.Context
import app.res2.ApiException
import app.account.LoginCallback
import callback.PayCallback
import com.renralix.gamesdk.RenralixSdk as GameSdk
import app.account.ResultCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import model.DataBean
import model.PayError
import model.PayParams
import model.PayResult
import model.ThirdPartyUserInfo
import model.UserInfo

/**
 * Returns the UserInfo on success, and a failure throws ApiException with the SDK's code and
 * message. The listener is registered before GameSdk.login starts, so a callback delivered during
 * that call still finds it.
 */
suspend fun GameSdk.login(activity: Activity, extra: String = "") = suspendCancellableCoroutine<UserInfo> { continuation ->

    // 1. 设置登录监听器（自动绑定当前continuation）
    GameSdk.setLoginListener(object : GameSdk.LoginListener {
        override fun onSuccess(userInfo: UserInfo) {
            // isActive is false once the coroutine is cancelled or already resumed, and resuming
            // an already-resumed continuation throws IllegalStateException, so the result is
            // dropped instead.
            if (continuation.isActive) {
                continuation.resume(userInfo)
            }
            // Cleared even when the result was dropped, so the SDK keeps no listener pointing at
            // this finished continuation.
            GameSdk.setLoginListener(null)
        }

        override fun onFail(errorCode: Int, errorMessage: String) {
            if (continuation.isActive) {
                continuation.resumeWithException(
                    ApiException(errorCode, errorMessage)
                )
            }
            GameSdk.setLoginListener(null)
        }

        override fun onCancel() {
            if (continuation.isActive) {
                // The awaiting caller then gets this CancellationException, which coroutines treat
                // as cancellation rather than failure; it also triggers CancelHandler, which
                // clears the listener again.
                continuation.cancel(CancellationException("User cancelled login"))
            }
            GameSdk.setLoginListener(null)
        }
    })

    // 2. 启动SDK登录

    GameSdk.login(activity, extra)

    // 3. 监听协程取消
    continuation.invokeOnCancellation(CancelHandler)
}


/**
 * Only the PayError message goes into the thrown Exception; the PayResult passed to onError and
 * onCancel is discarded.
 */
suspend fun GameSdk.pay(activity: Activity, dataBean: DataBean, payParams: PayParams) =
    suspendCancellableCoroutine<PayResult> { continuation ->

        GameSdk.pay(
            activity, dataBean, payParams, object : PayCallback {
                override fun onError(paymentResult: PayResult, error: PayError) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            Exception(error.message)
                        )
                    }
                }

                override fun onSuccess(paymentResult: PayResult) {
                    if (continuation.isActive) {
                        continuation.resume(paymentResult)
                    }
                }

                override fun onCancel(paymentResult: PayResult) {
                    // 支付取消
                    if (continuation.isActive) {
                        continuation.cancel(CancellationException("User cancelled payment"))
                    }
                }

            }.asLoginCallback()
        )

    }

/**
 * Goes through GameSdk.initAnalytics with the same adapted PayCallback as pay, but the thrown
 * message here also carries the PayError code.
 */
suspend fun GameSdk.queryOrder(context: Context) =
    suspendCancellableCoroutine<PayResult> { continuation ->

        GameSdk.initAnalytics(
            context, object : PayCallback {
                override fun onError(paymentResult: PayResult, error: PayError) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            Exception(
                                "QueryOrder failed: code=${error.code}, msg=${error.message}"
                            )
                        )
                    }
                }

                override fun onSuccess(paymentResult: PayResult) {
                    if (continuation.isActive) {
                        continuation.resume(paymentResult)
                    }
                }

                override fun onCancel(paymentResult: PayResult) {
                    if (continuation.isActive) {
                        continuation.cancel(CancellationException("User cancelled order query"))
                    }
                }

            }.asLoginCallback()
        )

    }

/**
 * No cancellation handler is registered, so cancelling the caller doesn't stop the SDK exit flow;
 * its later callback finds isActive false and does nothing.
 */
suspend fun GameSdk.exit(activity: Activity) {
    suspendCancellableCoroutine<Unit> { continuation ->

        GameSdk.exitGame(
            activity, object : ResultCallback<Void?> {
                override fun onSuccess(data: Void?) {
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }

                override fun onError(code: Int, message: String) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            Exception("Exit failed: code=$code, msg=$message")
                        )
                    }
                }
            }
        )
    }
}

/**
 * Resumes with both user records as one Pair, UserInfo first and ThirdPartyUserInfo second.
 */
suspend fun GameSdk.openUserCenter(activity: Activity) =
    suspendCancellableCoroutine<Pair<UserInfo, ThirdPartyUserInfo>> { continuation ->

        GameSdk.openPaymentPanel(
            activity, object : GameSdk.PayListener {
                override fun onSuccess(
                    userInfo: UserInfo,
                    thirdPartyUserInfo: ThirdPartyUserInfo
                ) {
                    if (continuation.isActive) {
                        continuation.resume(Pair(userInfo, thirdPartyUserInfo))
                    }
                }

                override fun onFail(code: Int, msg: String) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            Exception("User center failed: code=$code, msg=$msg")
                        )
                    }
                }

                override fun onCancel() {
                    // 用户取消操作，取消协程
                    if (continuation.isActive) {
                        continuation.cancel(CancellationException("User cancelled user center"))
                    }
                }
            }
        )
    }

/**
 * Same shape as exit: success resumes with Unit, and an error throws with the SDK code and
 * message.
 */
suspend fun GameSdk.acceptAgreement(activity: Activity) {
    suspendCancellableCoroutine<Unit> { continuation ->

        GameSdk.acceptAgreement(
            activity, object : ResultCallback<Void?> {
                override fun onSuccess(data: Void?) {
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }

                override fun onError(code: Int, message: String) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            Exception("AcceptAgreement failed: code=$code, msg=$message")
                        )
                    }
                }
            }
        )
    }
}

/**
 * The SDK's payment callback names its outcomes differently: onSuccess(result, error) is a
 * failure, onCancel(result) a completed payment and onFailure(result) a cancelled one.
 */
private fun PayCallback.asLoginCallback(): LoginCallback {
    // Captured because inside the object expression below, this refers to the new LoginCallback
    // and not to the PayCallback.
    val callback = this
    return object : LoginCallback {
        override fun onSuccess(loginResponse: PayResult, error: PayError) =
            callback.onError(loginResponse, error)

        override fun onCancel(loginResponse: PayResult) = callback.onSuccess(loginResponse)

        override fun onFailure(loginResponse: PayResult) = callback.onCancel(loginResponse)
    }
}
