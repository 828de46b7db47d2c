/*
 * Initializes the Douyin Open SDK for each new pair of client key and tracker flag, using a lock
 * with a second check and two volatile fields. initialize reuses the last applied key, or reads
 * one from AppConfig when none is set yet. initializeSdk then trims the key, rejects a blank one,
 * builds a DouYinOpenSDKConfig with the nested host-info and log adapters, and records the applied
 * pair. A repeat call with the same pair returns true without touching the SDK.
 */
package com.selteto.share.provider.douyin.official

import android.content.Context
import android.os.Build
import android.util.SparseArray
import app.eventstore.EventEngine
import app.eventstore.OpenEventServiceImpl
import app.eventstore.SdkConfig
import app.image.ImageServiceImpl
import app.util2.DeviceId
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService
import com.bytedance.sdk.open.aweme.core.OpenLogService
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import log.Logger
import app.account.AppConfig

/** Douyin Open SDK global initializer. */
internal object DouyinOpenSdkInitializer {
    /**
     * Last key handed to DouYinOpenApiFactory.initConfig; read without the lock by the fast path,
     * so it is volatile.
     */
    @Volatile
    private var clientKey: String? = null
    /**
     * Tracker flag applied together with clientKey; it stays null until the first successful init,
     * so the fast-path equality check fails until then.
     */
    @Volatile
    private var autoStartTracker: Boolean? = null

    /**
     * Serializes the config build and the recording of the state, so two threads with a new key
     * cannot both call initConfig before either records its key.
     */
    private val lock = Any()

    fun getClientKey(): String? = clientKey

    fun initialize(
        context: Context,
        autoStartTracker: Boolean = false,
    ): Boolean {
        // Once a key has been applied, AppConfig is not read again, so a later call can only
        // change the tracker flag. A null or blank AppConfig key makes initializeSdk return false.
        return initializeSdk(
            context = context,
            clientKeyInput = clientKey ?: readClientKeyFromAppConfig(),
            autoStartTracker = autoStartTracker,
        )
    }

    private fun initializeSdk(
        context: Context,
        clientKeyInput: String?,
        autoStartTracker: Boolean,
    ): Boolean {
        // The SDK config and DouyinHostInfoService keep only the application context, so an
        // Activity passed in is not the one they hold.
        val appContext = context.applicationContext
        val normalizedClientKey = clientKeyInput
            ?.trim()
            ?.orEmpty()
            .orEmpty()
        if (normalizedClientKey.isEmpty()) {
            Logger.warn(TAG, "initialize: clientKey is blank")
            return false
        }
        // The unlocked check lets repeat calls skip the lock; the same check is repeated inside
        // the lock because another thread may have finished the init in between.
        if (clientKey == normalizedClientKey && this.autoStartTracker == autoStartTracker) {
            return true
        }

        synchronized(lock) {
            if (clientKey == normalizedClientKey && this.autoStartTracker == autoStartTracker) {
                return true
            }
            val config = DouYinOpenSDKConfig.Builder()
                .context(appContext)
                .clientKey(normalizedClientKey)
                .logService(DouyinLogService)
                .imageService(ImageServiceImpl())
                .hostInfoService(DouyinHostInfoService(appContext))
                .eventService(OpenEventServiceImpl())
                .autoStartTracker(autoStartTracker)
                .build()
            // Runs again whenever the key or flag differs. For example, a change from
            // autoStartTracker false to true with the same key rebuilds the config, but the engine
            // is not rebuilt because clientKey is already set.
            DouYinOpenApiFactory.initConfig(config)
            // The first install builds the one engine that stores and uploads the SDK's events.
            if (clientKey == null) {
                val uploadUrl = AppConfig.getInstance().openEventUploadUrl
                // The device id is wrapped in lazy, so DeviceId.get() runs only when the engine
                // first reads it, not during init.
                SdkConfig.setEngine(EventEngine(appContext, EventEngine.InitConfig(normalizedClientKey, lazy { DeviceId.get() }, uploadUrl)))
            }
            clientKey = normalizedClientKey
            this.autoStartTracker = autoStartTracker
            Logger.debugWithTag(TAG, "initialize: clientKey=${maskClientKey(normalizedClientKey)}, autoStartTracker=$autoStartTracker")
            return true
        }
    }

    /**
     * Keeps the first three and last three characters for the log: "abcdefgh" becomes "abc***fgh".
     * Any key of six characters or fewer is logged as "***" so that nothing in it is shown.
     */
    private fun maskClientKey(value: String): String {
        if (value.length <= 6) {
            return "***"
        }
        return "${value.take(3)}***${value.takeLast(3)}"
    }

    /**
     * Returns null for a missing or whitespace-only key and also when reading AppConfig throws;
     * the error is logged rather than passed on.
     */
    private fun readClientKeyFromAppConfig(): String? {
        return runCatching {
            AppConfig.getInstance()
                .douyinClientKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }.onFailure { error ->
            Logger.warnWithThrowable(TAG, "readClientKeyFromAppConfig failed", error)
        }.getOrNull()
    }

    private const val TAG = "DouyinOpenSdkInitializer"

    /**
     * Reports host-app details to the SDK from the PackageManager. Each lookup that can fail falls
     * back to the package name or to an empty string instead of throwing.
     */
    private class DouyinHostInfoService(
        private val appContext: Context,
    ) : OpenHostInfoService {
        override fun getAppId(): String = appContext.packageName

        override fun getAppName(): String {
            val applicationInfo = appContext.applicationInfo
            return runCatching {
                appContext.packageManager.getApplicationLabel(applicationInfo).toString()
            }.getOrDefault(appContext.packageName)
        }

        override fun getInstallId(): String = ""

        override fun getDeviceId(): String = ""

        override fun getUpdateVersionCode(): String = versionCode

        override fun getVersionCode(): String {
            val packageInfo = runCatching {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }.getOrNull() ?: return ""
            // longVersionCode exists only from API 28 (P); older devices use the deprecated int
            // versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        }

        override fun getChannel(): String = ""

        override fun extraInfo(): SparseArray<String>? = null

        override fun getVersionName(): String {
            return runCatching {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty()
            }.getOrDefault("")
        }
    }

    /**
     * Sends the SDK's four log levels to Logger, turning a null tag or message into an empty
     * string.
     */
    private object DouyinLogService : OpenLogService {
        override fun d(tag: String?, msg: String?) {
            Logger.debugWithTag(tag.orEmpty(), msg.orEmpty())
        }

        override fun e(tag: String?, msg: String?) {
            Logger.error(tag.orEmpty(), msg.orEmpty())
        }

        override fun i(tag: String?, msg: String?) {
            Logger.info(tag.orEmpty(), msg.orEmpty())
        }

        override fun w(tag: String?, msg: String?) {
            Logger.warn(tag.orEmpty(), msg.orEmpty())
        }
    }
}
