/*
 * Runs a QR-code login from the camera scan to server confirmation. scanQrcode moves itself onto
 * the main thread, requires a stored token, then opens a ScanQrCodeFragment tied to a scan
 * callback by a random key. A detected code goes to BambooApi.getQrCode. QrInfoCallback parses the
 * reply into QrcodeInfo and calls saveQrCode, and SaveQrcodeCallback then opens a confirm dialog
 * on the UI thread. Confirming calls saveQrCodeWithToken, whose callback closes both the scanner
 * and the dialog. Failures of getQrCode and the final submit show alerts through showHostFragment,
 * chosen by the error code.
 */
package app.qrlogin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import agreement.ui.CommonAlertDialog
import agreement.ui.PermissionGuideDialog
import agreement.ui.ScanQrCodeFragment
import app.bamboo.BambooApi
import app.cps.PrefsStore
import app.cps.ToastUtils
import app.util2.ContextHelper
import com.selteto.ui.manager.FragmentUiManager
import dialogs.ConfirmDialog
import http.ResponseCallback
import java.util.UUID
import log.Logger
import org.json.JSONObject

object QrLoginHelper {

    /**
     * 二维码信息数据类
     */
    data class QrcodeInfo(
        val deviceId: String,
        val deviceMode: String,
        val ts: String,
        val nonce: String
    )

    /**
     * 获取二维码信息的回调
     */
    private class QrInfoCallback(
        private val fragment: ScanQrCodeFragment
    ) : ResponseCallback {

        /**
         * Handles the raw body of getQrCode. A null parse result closes the scanner, and
         * parseQrcode has already shown the toast explaining why.
         */
        override fun onSuccess(data: String) {
            Logger.info("BambooFragmentManager", "getQrcodeInfo success: $data")
            // A detached fragment has no context, so nothing is parsed and the scanner is left as
            // it is.
            val context = fragment.context ?: run {
                Logger.error("BambooFragmentManager", "Fragment context is null")
                return
            }

            val qrcodeInfo = parseQrcode(context, data)
            if (qrcodeInfo == null) {
                fragment.close()
                return
            }

            // The second request sends the four parsed fields back to the server before the user
            // is asked to confirm.
            requestSaveQrcode(fragment, qrcodeInfo)
        }

        override fun onFail(code: Int, message: String) {
            Logger.error("BambooFragmentManager", "getQrcodeInfo failure: $code --- $message")
            val context = fragment.context ?: return
            // Codes 100015 (already used) and 100016 (expired) get a one-button alert that closes
            // the scanner. Any other code offers to restart scanning or cancel.
            when (code) {
                100015 -> showHostFragment(
                    context,
                    CommonAlertDialog.create(
                        "二维码已被使用", "确认",
                        positiveClickListener = {
                            fragment.close()
                        }
                    )
                )
                100016 -> showHostFragment(
                    context,
                    CommonAlertDialog.create(
                        "二维码已过期", "确认",
                        positiveClickListener = {
                            fragment.close()
                        }
                    )
                )
                else -> showHostFragment(
                    context,
                    CommonAlertDialog.create(
                        "扫码失败，请刷新二维码后重试", "重试",
                        positiveClickListener = {
                            fragment.restartScanning()
                        },
                        negativeText = "取消",
                        negativeClickListener = {
                            fragment.close()
                        }
                    )
                )
            }
        }
    }

    /**
     * 保存二维码登录的回调
     */
    private class SaveQrcodeCallback(
        private val fragment: ScanQrCodeFragment,
        private val qrcodeInfo: QrcodeInfo
    ) : ResponseCallback {

        override fun onSuccess(data: String) {
            Logger.info("BambooFragmentManager", "saveQrcode success: $data")
            // The reply body is only logged, so the dialog uses the QrcodeInfo kept from the
            // constructor.
            showConfirmDialogFor(fragment, qrcodeInfo)
        }

        override fun onFail(code: Int, message: String) {
            Logger.error("BambooFragmentManager", "saveQrcode failure: $code $message")

            // The toast carries the server message, and the scanner is closed so the flow ends
            // here.
            val context = fragment.context ?: return
            ToastUtils.showToast(context, "保存二维码失败", message)
            fragment.close()
        }
    }

    /**
     * 确认登录请求的回调
     */
    private class QrInfoFailCallback(
        private val activity: Activity,
        private val fragment: ScanQrCodeFragment,
        private val dialog: ConfirmDialog
    ) : ResponseCallback {

        /**
         * Serves as the callback of saveQrCodeWithToken, the last request of the flow. On success
         * it shows a message and tears down both the scanner and the confirm dialog.
         */
        override fun onSuccess(data: String) {
            Logger.info("BambooFragmentManager", "saveQrcodeAccepted success: $data")
            ToastUtils.showMessage(activity, "登录成功")
            fragment.close()
            dialog.dismiss()
        }

        override fun onFail(code: Int, message: String) {
            Logger.error("BambooFragmentManager", "getQrcodeInfo failure: $code --- $message")
            val context = fragment.context ?: return
            // Uses the same code mapping as QrInfoCallback, but every button also dismisses the
            // confirm dialog. The dialog is not dismissed anywhere else once the confirm button is
            // pressed.
            when (code) {
                100015 -> showHostFragment(
                    context,
                    CommonAlertDialog.create(
                        "二维码已被使用", "确认",
                        positiveClickListener = {
                            dialog.dismiss()
                            fragment.close()
                        }
                    )
                )
                100016 -> showHostFragment(
                    context,
                    CommonAlertDialog.create(
                        "二维码已过期", "确认",
                        positiveClickListener = {
                            dialog.dismiss()
                            fragment.close()
                        }
                    )
                )
                else -> showHostFragment(
                    context,
                    CommonAlertDialog.create(
                        "扫码失败，请刷新二维码后重试", "重试",
                        positiveClickListener = {
                            dialog.dismiss()
                            fragment.restartScanning()
                        },
                        negativeText = "取消",
                        negativeClickListener = {
                            dialog.dismiss()
                            fragment.close()
                        }
                    )
                )
            }
        }
    }

    /**
     * 扫码成功回调处理
     */
    private fun onQrcodeDetected(fragment: ScanQrCodeFragment, qrcodeInfo: String) {
        Logger.info("BambooFragmentManager", "QR Code detected: $qrcodeInfo")
        // The scanned string is passed to the server unparsed; only the server reply is decoded.
        queryQrcodeInfo(fragment, qrcodeInfo)
    }

    /**
     * 解析二维码信息
     */
    private fun parseQrcode(context: Context, data: String?): QrcodeInfo? {
        // A null or empty body fails before JSON parsing, with its own toast text.
        if (data == null || data.isEmpty()) {
            ToastUtils.showToast(context, "解析二维码失败：返回数据为空", null)
            return null
        }

        try {
            val json = JSONObject(data)
            // Expects the fields under a "data" object. For example,
            // {"data":{"device_id":"a","device_mode":"b","ts":"1","nonce":"n"}} yields
            // QrcodeInfo("a","b","1","n").
            val dataJson = json.optJSONObject("data") ?: run {
                ToastUtils.showToast(context, "解析二维码失败：数据格式错误", null)
                return null
            }

            // optString returns an empty string for absent keys, so the check below also rejects
            // missing fields.
            val deviceId = dataJson.optString("device_id")
            val deviceMode = dataJson.optString("device_mode")
            val ts = dataJson.optString("ts")
            val nonce = dataJson.optString("nonce")

            if (deviceId.isEmpty() || deviceMode.isEmpty() || ts.isEmpty() || nonce.isEmpty()) {
                ToastUtils.showToast(context, "二维码参数不全", null)
                return null
            }

            return QrcodeInfo(deviceId, deviceMode, ts, nonce)
        } catch (e: Exception) {
            Logger.error("BambooFragmentManager", "解析二维码响应异常: $e")
            ToastUtils.showToast(context, "解析二维码异常", null)
            return null
        }
    }

    /**
     * 查询二维码信息
     */
    private fun queryQrcodeInfo(fragment: ScanQrCodeFragment, qrcodeInfo: String) {
        BambooApi.getQrCode(qrcodeInfo, QrInfoCallback(fragment))
    }

    /**
     * 保存二维码登录
     */
    private fun requestSaveQrcode(fragment: ScanQrCodeFragment, qrcodeInfo: QrcodeInfo) {
        BambooApi.saveQrCode(
            qrcodeInfo.deviceId,
            qrcodeInfo.deviceMode,
            qrcodeInfo.ts,
            qrcodeInfo.nonce,
            SaveQrcodeCallback(fragment, qrcodeInfo)
        )
    }

    /**
     * 显示用户确认对话框
     */
    private fun showConfirmDialogFor(fragment: ScanQrCodeFragment, qrcodeInfo: QrcodeInfo) {
        // Stops without closing anything if the fragment is already detached.
        val context = fragment.context ?: return
        val activity = ContextHelper.findActivity(context)
        // Without a live activity the dialog cannot be shown, so the scanner is closed to end the
        // flow.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Logger.error("BambooFragmentManager", "Dialog display failed: activity unavailable, context=$context")
            fragment.close()
            return
        }

        // The network callback may run off the main thread, and the dialog must be built on the UI
        // thread.
        activity.runOnUiThread {
            showConfirmDialogUi(activity, qrcodeInfo, fragment)
        }
    }

    /**
     * UI线程上的对话框显示
     */
    private fun showConfirmDialogUi(
        activity: Activity,
        qrcodeInfo: QrcodeInfo,
        fragment: ScanQrCodeFragment
    ) {
        val dialog = ConfirmDialog(activity)
        dialog.setTitleText("提示")
        dialog.setMessageText("即将登录绿梦：时空之声。请确认是本人操作。\n登录设备：${qrcodeInfo.deviceMode}")

        // Cancel only closes the scanner; no request is sent.
        dialog.setCancelButton("取消") {
            fragment.close()
        }

        // The dialog stays referenced by submitLogin so that QrInfoFailCallback can dismiss it
        // after the reply.
        dialog.setConfirmButtonDismiss("确认登录", false) {
            submitLogin(fragment, qrcodeInfo, dialog)
        }

        dialog.show()
    }

    /**
     * 提交登录请求
     */
    private fun submitLogin(fragment: ScanQrCodeFragment, qrcodeInfo: QrcodeInfo, dialog: ConfirmDialog) {
        // If the fragment or activity is gone, nothing is sent and the dialog remains open.
        val context = fragment.context ?: return
        val activity = ContextHelper.findActivity(context) ?: return

        BambooApi.saveQrCodeWithToken(
            qrcodeInfo.deviceId,
            qrcodeInfo.deviceMode,
            qrcodeInfo.ts,
            qrcodeInfo.nonce,
            QrInfoFailCallback(activity, fragment, dialog)
        )
    }

    // ==================== 对外简化接口 ====================

    /**
     * 扫码入口（需要主线程）
     */
    fun scanQrcode(context: Context) {
        // Off the main thread, it re-posts itself to the main looper and returns, so the code
        // below always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                scanQrcode(context)
            }
            return
        }

        // An empty stored token is treated as logged out, and no scanner is opened.
        val token = PrefsStore.getString2("BambooToken", "")
        if (token.isEmpty()) {
            ToastUtils.showMessage(context, "当前还没登录，需要登录后再扫码")
            return
        }

        // 创建扫码Fragment
        val key = UUID.randomUUID().toString()
        // The random key links this fragment instance to the callback registered just below.
        val fragment = ScanQrCodeFragment.createInstance(key, false)
        ScanQrCodeFragment.registerScanCallback(key) { frag, code ->
            onQrcodeDetected(frag, code)
            true
        }

        // If the fragment is not shown, the registered callback is removed at once so that it does
        // not stay behind. Failures reported later go through handleShowFailure instead.
        val shown = showHostFragment(context, fragment, forced = true, requestCode = 6)
        if (!shown) {
            ScanQrCodeFragment.removeScanCallback(key)
        }
    }

    /**
     * 显示权限说明Fragment
     */
    fun showScanFragment(context: Context, fragment: PermissionGuideDialog) {
        // Uses the non-forced path, so failures are neither reported nor handled here.
        showHostFragment(context, fragment)
    }

    /**
     * 显示Fragment到Activity
     */
    fun showHostFragment(context: Context, fragment: Fragment, forced: Boolean = false, requestCode: Int = -1): Boolean {
        val activity = ContextHelper.findActivity(context)
        // A finishing or destroyed activity, and a context with no activity, both return false
        // without showing anything.
        if ((activity != null) && (activity.isFinishing || activity.isDestroyed)) {
            Logger.error("BambooFragmentManager", "Activity unavailable: $activity")
            return false
        }

        if (activity == null) {
            Logger.error("BambooFragmentManager", "Context is not Activity: $context")
            return false
        }

        // Only the forced path reports failures, through the lambda. showFragment has no failure
        // handler here.
        if (forced) {
            FragmentUiManager.showFragmentForced(activity, fragment, requestCode) { reason, e ->
                handleShowFailure(fragment, reason, e)
            }
        } else {
            FragmentUiManager.showFragment(activity, fragment)
        }
        return true
    }

    /**
     * 显示Fragment失败时的错误处理
     */
    private fun handleShowFailure(fragment: Fragment, reason: String, e: Throwable?) {
        // Logs the fragment's class name with the reason and throwable, so the failed screen can
        // be identified.
        Logger.errorWithThrowable(
            "BambooFragmentManager",
            "show host fragment failed: reason=$reason, fragment=${fragment::class.java.name}",
            e
        )
        // Only scan fragments hold a session callback, and it is released here when they fail to
        // show.
        if (fragment is ScanQrCodeFragment) {
            fragment.removeSessionCallback()
        }
    }
}
