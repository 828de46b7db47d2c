/*
 * Wraps the MobPush SDK for this program. init starts the SDK with the configured app key,
 * registers the lifecycle listener and the push receiver, and stores the registration id through
 * LocalNotifier. The local-notification methods all funnel into scheduleLocalNotification, which
 * reports to a ResultListener with code -4 (exact-alarm permission missing), -6 (submission
 * threw), -5 (SDK reported false or null) or 0 (success). The launcher badge is cleared when the
 * app returns to the foreground, coordinated through the shared pendingClear flag and a delayed
 * main-thread check.
 */
package telnomex

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Build
import app.account.ActivityUtils
import app.account.BackKeyListener
import app.account.SdkManager
import com.mob.MobSDK
import com.mob.commons.MOBPUSH
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCallback
import com.mob.pushsdk.MobPushLocalNotification
import pushcore.AppConfig
import push.LocalNotifier
import push.FileInspector as PushConfig
import push.PushResult
import push.ResultListener
import privacy.MobSdkConsent
import java.util.concurrent.atomic.AtomicBoolean

internal object TelnoMexClient {

    private const val TAG = "TelnoMexClient"

    /**
     * These flags let registration happen at most once per process, even if init runs again.
     */
    private val receiverAdded = AtomicBoolean(false)
    private val lifecycleRegistered = AtomicBoolean(false)
    /**
     * Set when a badge clear is owed; consumed by the next activity start.
     */
    private val pendingClear = AtomicBoolean(false)
    /**
     * A single Runnable instance, so removeCallbacks can cancel an earlier post of the same task.
     */
    private val clearBadgeTask = Runnable { deferBadgeClear() }

    fun init(
        context: Context,
        config: PushConfig
    ): Boolean {
        val appKey = AppConfig.appKey(config)
        log.Logger.debugWithTag(
            TAG,
            "初始化 MobPush：是否开发环境=${config.isDebug}，AppKey=${appKey.maskAppKey()}"
        )

        // A blank key returns before any SDK call, so no receiver, listener or registration-id
        // fetch is set up.
        if (appKey.isBlank()) {
            log.Logger.warn(TAG, "跳过 MobPush 初始化：AppKey 为空")
            return false
        }

        MobSDK.init(
            context.applicationContext,
            appKey,
            config.appSecret.trim()
        )
        // Privacy grant and channel are set between MobSDK.init and MobPush.initTelnoMex. The
        // consent is then stored through MobSdkConsent.
        MobSDK.submitPolicyGrantResult(true)
        MobSDK.setChannel(MOBPUSH(), 0)
        MobPush.initTelnoMex()
        MobSdkConsent.updateConsent(context.applicationContext, true)
        MobPush.setShowBadge(true)
        log.Logger.debugWithTag(TAG, "MobPush 角标显示已开启")
        // Both registrations are guarded, so a repeated init only repeats the SDK calls and the
        // registration-id fetch.
        registerLifecycle()
        registerPushReceiver()
        fetchRegistrationId(context)
        log.Logger.debugWithTag(TAG, "MobPush SDK 初始化调用成功")
        return true
    }

    fun setAlias(alias: String): Boolean {
        // The alias is trimmed before use, and a blank alias is rejected without calling the SDK.
        // A true result only means the call did not throw.
        val normalizedAlias = alias.trim()
        if (normalizedAlias.isEmpty()) {
            log.Logger.warn(TAG, "设置 MobPush 别名失败：别名为空")
            return false
        }

        return try {
            MobPush.setAlias(normalizedAlias)
            log.Logger.debugWithTag(TAG, "设置 MobPush 别名成功：别名=$normalizedAlias")
            true
        } catch (throwable: Throwable) {
            log.Logger.warnWithThrowable(TAG, "设置 MobPush 别名失败", throwable)
            false
        }
    }

    fun deleteAlias(): Boolean {
        return try {
            MobPush.deleteAlias()
            log.Logger.debugWithTag(TAG, "清除 MobPush 别名成功")
            true
        } catch (throwable: Throwable) {
            log.Logger.warnWithThrowable(TAG, "清除 MobPush 别名失败", throwable)
            false
        }
    }

    fun sendLocalNotification(
        context: Context,
        notificationId: Long,
        title: String,
        message: String,
        delayMs: Long,
        extrasJson: String?
    ): Boolean {
        // Delegates with no listener, badge or sound.
        return sendLocalNotificationWithCallback(
            context = context,
            notificationId = notificationId,
            title = title,
            message = message,
            delayMs = delayMs,
            extrasJson = extrasJson,
            listener = null
        )
    }

    fun sendLocalNotificationWithCallback(
        context: Context,
        notificationId: Long,
        title: String,
        message: String,
        delayMs: Long,
        extrasJson: String?,
        listener: ResultListener?
    ): Boolean {
        return scheduleLocalNotification(
            context = context,
            notificationId = notificationId,
            title = title,
            message = message,
            delayMs = delayMs,
            extrasJson = extrasJson,
            badge = null,
            sound = null,
            listener = listener
        )
    }

    fun scheduleLocalNotification(
        context: Context,
        notificationId: Long,
        title: String,
        message: String,
        delayMs: Long,
        extrasJson: String?,
        badge: Int?,
        sound: String?,
        listener: ResultListener?
    ): Boolean {
        // Negative delays are clamped, so delayMs = -100 schedules immediately. A zero delay also
        // skips the exact-alarm check.
        val delay = delayMs.coerceAtLeast(0L)
        if (delay > 0 && !canScheduleExact(context)) {
            log.Logger.warn(TAG, "发送本地通知失败：精确闹钟权限未授予，延迟时间=${delay}ms")
            // Here the listener gets its result synchronously. After a successful submission it
            // arrives later through LocalNotificationCallback.
            listener?.onResult(PushResult(false, -4, "精确闹钟权限未授予"))
            return false
        }

        val localNotification = MobPushLocalNotification().apply {
            // Only the SDK sees the converted Int id; the log line and the callback keep the
            // original Long.
            setNotificationId(notificationId.toNotificationId())
            setTitle(title)
            setContent(message)
            // The SDK takes an absolute trigger time: now plus the clamped delay.
            setTimestamp(System.currentTimeMillis() + delay)
            if (!extrasJson.isNullOrBlank()) {
                // Malformed JSON does not fail the call; it ends up as a single "extras" entry.
                setExtrasMap(extrasJson.parseExtras())
            }
            if (badge != null) {
                // A negative badge becomes 0. setBadgeCount below passes its count unchanged.
                setAndroidBadge(badge.coerceAtLeast(0))
            }
            if (!sound.isNullOrBlank()) {
                setNotifySound(sound)
            }
        }

        return try {
            MobPush.addLocalNotification(
                localNotification,
                LocalNotificationCallback(notificationId, delay, listener)
            )
            log.Logger.debugWithTag(
                TAG,
                "本地通知请求已提交：通知ID=$notificationId，延迟时间=${delay}ms，标题=$title"
            )
            // true means the request was submitted, not that the notification was added.
            true
        } catch (throwable: Throwable) {
            log.Logger.warnWithThrowable(TAG, "发送本地通知失败", throwable)
            listener?.onResult(
                PushResult(
                    isSuccess = false,
                    code = -6,
                    message = throwable.message ?: "MobPush 本地通知请求失败"
                )
            )
            false
        }
    }

    fun setBadgeCount(count: Int): Boolean {
        return try {
            MobPush.setBadgeCounts(count)
            log.Logger.debugWithTag(TAG, "设置 MobPush 角标数量成功：数量=$count")
            true
        } catch (throwable: Throwable) {
            log.Logger.warnWithThrowable(TAG, "设置 MobPush 角标数量失败", throwable)
            false
        }
    }

    private fun canScheduleExact(context: Context): Boolean {
        // Below Android 12 no exact-alarm check is made. On newer versions a missing AlarmManager
        // counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        return alarmManager?.canScheduleExactAlarms() == true
    }

    private fun clearBadge() {
        runCatching {
            MobPush.setBadgeCounts(0)
            log.Logger.debugWithTag(TAG, "已清除桌面角标")
        }.onFailure { throwable ->
            log.Logger.warnWithThrowable(TAG, "清除桌面角标失败", throwable)
        }
    }

    private fun fetchRegistrationId(context: Context) {
        runCatching {
            // The id arrives asynchronously. A failure while requesting it is only logged.
            MobPush.getRegistrationId(MobPushCallback<String> { registrationId ->
                handleRegistrationId(context, registrationId)
            })
        }.onFailure { throwable ->
            log.Logger.warnWithThrowable(TAG, "获取推送 Registration ID 失败", throwable)
        }
    }

    private fun handleRegistrationId(context: Context, registrationId: String?) {
        // Empty ids are ignored, so a stored id is never overwritten with a blank one.
        if (registrationId.isNullOrBlank()) {
            log.Logger.debugWithTag(TAG, "获取到的推送 Registration ID 为空")
            return
        }

        log.Logger.debugWithTag(TAG, "获取到推送 Registration ID：${registrationId.safeString()}")
        LocalNotifier.saveRegistrationId(context.applicationContext, registrationId)
    }

    private fun registerPushReceiver() {
        if (!receiverAdded.compareAndSet(false, true)) {
            return
        }

        MobPush.addPushReceiver(TelnoMexEventReceiver)
    }

    private fun registerLifecycle() {
        if (!lifecycleRegistered.compareAndSet(false, true)) {
            return
        }

        SdkManager.getInstance().registerListener(ActivityLifecycleListener)
        // If the app is already visible at registration, the badge is cleared now; otherwise it is
        // cleared on the next activity start.
        if (ActivityUtils.isForeground()) {
            clearBadge()
        } else {
            pendingClear.set(true)
        }
    }

    private fun deferBadgeClear() {
        // Runs 500 ms after an activity stops. If the app is still in the background by then, a
        // clear is marked as owed.
        if (!ActivityUtils.isForeground()) {
            pendingClear.set(true)
        }
    }

    private object ActivityLifecycleListener : BackKeyListener() {
        override fun onActivityStarted(activity: Activity) {
            // Starting an activity cancels any queued background check. The compareAndSet clears
            // the badge once per owed clear, even when several activities start.
            SdkManager.getMainHandler().removeCallbacks(clearBadgeTask)
            if (pendingClear.compareAndSet(true, false)) {
                clearBadge()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Removing before posting keeps at most one check queued. The 500 ms delay lets a
            // switch between activities (one stops, the next starts) cancel the check.
            SdkManager.getMainHandler().removeCallbacks(clearBadgeTask)
            SdkManager.getMainHandler().postDelayed(clearBadgeTask, 500L)
        }
    }

    private class LocalNotificationCallback(
        private val notificationId: Long,
        private val delayMs: Long,
        private val listener: ResultListener?
    ) : MobPushCallback<Boolean?> {
        override fun onCallback(success: Boolean?) {
            // A null result counts as failure with code -5 but gets its own message.
            val isSuccess = success == true
            val code = if (isSuccess) 0 else -5
            val message = when (success) {
                true -> "MobPush 本地通知添加成功"
                false -> "MobPush 本地通知添加失败"
                null -> "MobPush 本地通知结果为空"
            }
            val logMessage = "本地通知回调：是否成功=$isSuccess，错误码=$code，消息=$message，通知ID=$notificationId，延迟时间=${delayMs}ms"
            if (isSuccess) {
                log.Logger.debugWithTag(TAG, logMessage)
            } else {
                log.Logger.warn(TAG, logMessage)
            }
            listener?.onResult(PushResult(isSuccess, code, message))
        }
    }
}
