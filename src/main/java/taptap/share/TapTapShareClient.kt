/*
 * Shares local images to the TapTap client through its SDK and reports the outcome through a
 * ShareCallback. shareImages validates the request, initializes the SDK lazily once per process,
 * and opens a ShareRegistry pending entry. Each path is turned into a readable content URI, and
 * read access is granted to the client packages. The pending entry revokes those grants when it
 * finishes. The SDK's integer result is then mapped to success or a failure code on that entry.
 */
package taptap.share

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import app.account.AppConfig
import app.account.ShareCallback
import app.share.ShareRegistry
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.share.TapTapShareBuilder
import log.Logger
import share.ShareHashtagContent
import java.io.File
import java.util.Locale

object TapTapShareClient {

    /**
     * Read grants go to every package listed here.
     */
    private val taptapPackages = arrayOf("com.taptap", "com.taptap.global")

    /**
     * This flag is written only inside the lock in ensureInitialized, and volatile lets the
     * unlocked fast-path check see the write.
     */
    @Volatile
    private var initialized = false

    private fun toShareUri(context: Context, value: String): Uri? {
        val raw = value.trim()
        if (raw.isEmpty()) return null
        val uri = Uri.parse(raw)
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            null, "" -> {
                val file = File(raw).takeIf { it.isFile } ?: return null
                fileToProviderUri(context, file)
            }

            "file" -> {
                val path = uri.path ?: return null
                val file = File(path).takeIf { it.isFile } ?: return null
                fileToProviderUri(context, file)
            }

            "content" -> uri.takeIf { canOpenContentUri(context, it) }
            else -> null
        }
    }

    private fun fileToProviderUri(context: Context, file: File): Uri? {
        // getUriForFile throws for a file outside the provider's configured paths; that exception
        // is logged and turned into null.
        return runCatching {
            FileProvider.getUriForFile(context, context.packageName + ".selteto.share.fileprovider", file)
        }.onFailure {
            Logger.warnWithThrowable("TapTapShareClient", "fileToProviderUri failed: ${file.absolutePath}", it)
        }.getOrNull()
    }

    private fun grantReadPermission(
        context: Context,
        uri: Uri,
        pending: ShareRegistry.PendingShare,
    ) {
        val flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
        taptapPackages.forEach { packageName ->
            runCatching { context.grantUriPermission(packageName, uri, flags) }
                .onFailure {
                    Logger.warnWithThrowable(
                        "TapTapShareClient",
                        "grantReadPermission failed: package=$packageName, uri=$uri",
                        it,
                    )
                }
        }
        // The URI is registered for revocation even if some grants failed, so cleanup still
        // happens when the pending share ends.
        pending.revokeUriOnFinish(context, uri)
    }

    private fun readConfigValue(context: Context, key: String): String? {
        // The app config value wins, and manifest meta-data under the same key is the fallback.
        return readAppConfigValue(key) ?: readManifestMetaData(context, key)
    }

    private fun readAppConfigValue(key: String): String? {
        return runCatching {
            val config = AppConfig.getInstance()
            // Only the two TapTap keys are recognized, and blank values count as absent.
            when (key) {
                "taptap_client_id" -> config.getTaptapClientId()
                "taptap_client_token" -> config.getTaptapClientToken()
                else -> null
            }?.trim()?.takeIf { it.isNotEmpty() }
        }.onFailure {
            Logger.warnWithThrowable("TapTapShareClient", "readAppConfigValue failed: key=$key", it)
        }.getOrNull()
    }

    private fun readManifestMetaData(context: Context, key: String): String? {
        return runCatching {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // Missing meta-data or any lookup exception yields null, with nothing logged.
            info.metaData?.getString(key)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    private fun ensureInitialized(context: Context, callback: ShareCallback?): Boolean {
        if (initialized) return true

        val clientId = readConfigValue(context, "taptap_client_id")
        val clientToken = readConfigValue(context, "taptap_client_token")
        // Credentials are checked before the lock on every call until initialization succeeds.
        // This check runs even when the reflective initializer path would not use them.
        if (clientId.isNullOrEmpty() || clientToken.isNullOrEmpty()) {
            callback?.onFail(
                -2406,
                "TapTap share requires app_config.json taptap_client_id and taptap_client_token",
            )
            return false
        }

        val initFailure = runCatching {
            synchronized(this) {
                // Re-checking under the lock means that concurrent first calls initialize the SDK
                // only once.
                if (initialized) return@synchronized
                // An optional bundled initializer takes precedence over direct SDK setup.
                val initializerClass = runCatching {
                    Class.forName("com.welnevia.taptap.TapTapSdkInitializer")
                }.getOrNull()
                // The static initialize(Context) is invoked reflectively. A missing method, or an
                // exception thrown by the method, reaches the outer runCatching.
                if (initializerClass != null) {
                    val initializeMethod = initializerClass.getMethod("initialize", Context::class.java)
                    initializeMethod.invoke(null, context.applicationContext)
                } else {
                    TapTapSdk.init(
                        context.applicationContext,
                        TapTapSdkOptions(clientId, clientToken, 0).apply {
                            enableLog = false
                        },
                    )
                }
                // The flag is set only after setup returns without throwing, so a failed attempt
                // is retried on the next share.
                initialized = true
                Logger.debugWithTag("TapTapShareClient", "ensureInitialized")
            }
        }.exceptionOrNull()

        if (initFailure != null) {
            Logger.warnWithThrowable("TapTapShareClient", "ensureInitialized failed", initFailure)
            callback?.onFail(
                -2406,
                initFailure.message ?: initFailure.javaClass.simpleName,
            )
            return false
        }

        return true
    }

    /**
     * Always returns true, so callers learn the outcome only from the callback or the pending
     * entry.
     */
    fun shareImages(activity: Activity, request: ShareHashtagContent, callback: ShareCallback?): Boolean {
        // Here hashtags holds the image paths, and an empty list fails before any SDK work.
        if (request.hashtags.isEmpty()) {
            callback?.onFail(
                -2401,
                "TapTap image share requires at least one local image",
            )
            return true
        }

        if (!ensureInitialized(activity, callback)) return true

        val pending = ShareRegistry.open(
            activity = activity,
            channel = "taptap",
            callback = callback,
        )

        // The return inside run exits shareImages itself. The first bad path fails the pending
        // entry and aborts the share, and no permissions have been granted yet.
        val uris = request.hashtags.mapNotNull { path ->
            toShareUri(activity, path) ?: run {
                pending.onFail(
                    -2401,
                    "TapTap image path is invalid or unreadable: $path",
                )
                return true
            }
        }

        uris.forEach { grantReadPermission(activity, it, pending) }

        // Exceptions from the builder or from share are logged and reported as -2402 on the
        // pending entry.
        runCatching {
            val content = TapTapShareBuilder()
                .addFooterImageUrls(uris)
                .apply {
                    request.title?.let(::addTitle)
                    request.contentDescription?.let(::addContents)
                    request.peopleIds?.let(::addHashtagIds)
                    request.placeId?.let(::addGroupLabelId)
                    request.ref?.let(::addFailUrl)
                }
                .build()

            val result = content.share(activity)

            Logger.debugWithTag(
                "TapTapShareClient",
                "share: result=$result, imageCount=${uris.size}, hasText=${!request.contentDescription.isNullOrEmpty()}",
            )

            // 0 = success, -1 = client missing, -2 = not initialized or unsupported
            when (result) {
                // Only a result of 0 completes successfully. Any value other than 0, -1 or -2 is
                // reported with the raw result in the message.
                0 -> pending.completeSuccess()

                -1 -> pending.onFail(
                    -3,
                    "TapTap client is not installed",
                )

                -2 -> pending.onFail(
                    -2405,
                    "TapTap client or SDK is not initialized/supported for image share",
                )

                else -> pending.onFail(
                    -2402,
                    "TapTap share failed: result=$result",
                )
            }
        }.onFailure {
            Logger.warnWithThrowable("TapTapShareClient", "share failed", it)
            pending.onFail(
                -2402,
                it.message ?: it.javaClass.simpleName,
            )
        }

        return true
    }

    private fun canOpenContentUri(context: Context, uri: Uri): Boolean {
        // Returns true only when a stream opens, and use closes it at once. A null stream, or any
        // exception such as a missing permission, gives false.
        return runCatching { context.contentResolver.openInputStream(uri)?.use { } != null }.getOrDefault(false)
    }
}
