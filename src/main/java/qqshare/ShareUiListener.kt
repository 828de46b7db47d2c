/*
 * Turns Tencent SDK listener events into ShareCallback calls and logs each one under the given
 * label; warnings are only logged.
 */
package qqshare

import app.account.ShareCallback
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import log.Logger

internal class ShareUiListener(
    private val label: String,
    private val callback: ShareCallback?
) : IUiListener {

    override fun onComplete(response: Any?) {
        Logger.debugWithTag(TAG, "$label onComplete: $response")
        callback?.onSuccess()
    }

    override fun onError(error: UiError?) {
        // Without an error object the code is -2605. The message is the first non-blank of
        // errorMessage and errorDetail, or else a fixed text.
        val code = error?.errorCode ?: -2605
        val message = error?.errorMessage?.takeIf { it.isNotBlank() }
            ?: error?.errorDetail?.takeIf { it.isNotBlank() }
            ?: "QQ share failed"
        Logger.warn(TAG, "$label onError: code=$code, message=$message")
        callback?.onFail(code, message)
    }

    override fun onWarning(code: Int) {
        Logger.warn(TAG, "$label onWarning: code=$code")
    }

    override fun onCancel() {
        Logger.debugWithTag(TAG, "$label onCancel")
        callback?.onCancel()
    }

    private companion object {
        const val TAG = "QQOfficialShareClient"
    }
}
