/*
 * Adapts the app.account ShareCallback to a share.ShareCallback listener, turning success, cancel
 * and failure into one onResult(code, message) call. Success sends 0 and cancel sends -2. An
 * AtomicBoolean lets only the first outcome through; later outcomes are logged and dropped.
 * Exceptions thrown by the listener are logged and do not reach the caller.
 */
package app.share

import app.account.ShareCallback
import log.Logger
import share.ShareCallback as ShareResultListener
import java.util.concurrent.atomic.AtomicBoolean

class ShareCallbackAdapter(
    private val delegate: ShareResultListener
) : ShareCallback {
    private val finished = AtomicBoolean(false)

    override fun onSuccess() = notifyOnce(0, /* message = */ null)

    override fun onCancel() = notifyOnce(-2, /* message = */ null)

    // codes other than -2, -3 and -4 collapse to the generic failure -1
    override fun onFail(code: Int, message: String?) = notifyOnce(
        when (code) {
            -4,
            -3,
            -2 -> code
            else -> -1
        },
        message
    )

    private fun notifyOnce(code: Int, providerMessage: String?) {
        // compareAndSet flips the flag once, even when threads race. For example, onSuccess
        // followed by onFail(-3) delivers only code 0.
        if (!finished.compareAndSet(false, true)) {
            Logger.warn(TAG, "duplicate share_platform callback ignored: code=$code")
            return
        }
        val message = ShareMessages.toShareMessage(code, providerMessage)
        runCatching {
            delegate.onResult(code, message)
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "share_platform callback threw: code=$code", throwable)
        }
    }

    private companion object {
        private const val TAG = "SharePlatformCallback"
    }
}
