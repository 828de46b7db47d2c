/*
 * Builds the SDK's share content from the message and hands it to ShareManager. The SDK's success,
 * cancel and failure callbacks are routed into the pending entry that ShareRegistry opened for the
 * "bilibili" platform. A launch that throws is caught and reported through that same entry with
 * code -1, so callers learn every result through the callback, not through an exception.
 */
package bilibili.share

import android.app.Activity
import app.account.ShareCallback
import app.share.ShareRegistry
import com.bilibili.bplus.followingshare.ShareManager
import log.Logger
import share.ShareMessage
import com.bilibili.bplus.followingshare.ShareCallback as BilibiliShareCallback
import sharecontent.ShareContent as BilibiliShareContent

/**
 * Shares a [ShareMessage] as a Bilibili "dynamic" through the following-share SDK.
 *
 * Field roles: title = text, tags = local images, link = source, duration = biz id,
 * count = biz type.
 */
object BilibiliSdk {

    private const val TAG = "BilibiliSdk"

    /**
     * Always returns true; every outcome, including failure, is reported through the callback.
     */
    fun share(activity: Activity, request: ShareMessage, callback: ShareCallback?): Boolean {
        // The entry is opened before the launch so that the SDK callbacks and the catch branch
        // below both have one place to report to.
        val pending = ShareRegistry.open(activity, "bilibili", callback)
        val content = BilibiliShareContent(
            request.title,
            request.tags.toTypedArray(),
            request.link,
            null,
            request.duration,
            request.count,
        )
        runCatching {
            ShareManager.share(activity, content, object : BilibiliShareCallback {
                override fun onSuccess() = pending.onSuccess()

                override fun onCancel() = pending.onCancel()

                override fun onFailure(code: Int, message: String?) = pending.onFail(code, message)
            })
            // Armed once the SDK's activity is started, so leaving for Bilibili counts as sent.
            pending.markArmed()
            Logger.debugWithTag(TAG, "share: launched imageCount=${request.tags.size}")
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "share failed", throwable)
            // When the exception has no message, its class name stands in, for example
            // "NullPointerException", so the failure still carries some text.
            pending.onFail(-1, throwable.message ?: throwable.javaClass.simpleName)
        }
        return true
    }
}
