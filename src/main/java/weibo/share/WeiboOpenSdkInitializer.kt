/*
 * Resolves the Weibo SDK's app key, redirect URL and scope, and registers the SDK with them at
 * most once per process. ensureInitialized builds a Config with resolveConfig and rejects an empty
 * app key. It then uses a double-checked lock on the volatile cachedConfig so that only one caller
 * registers. Callers must get true from ensureInitialized before using the IWBAPI returned by
 * createWeiboApi.
 */
package weibo.share

import android.content.Context
import app.account.AppConfig
import log.Logger
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import share.ShareOpenGraphContent as WeiboShareRequest

object WeiboOpenSdkInitializer {

  private data class Config(val appKey: String, val redirectUrl: String, val scope: String)

  @Volatile
  private var cachedConfig: Config? = null

  private val lock = Any()

  fun createWeiboApi(context: Context): IWBAPI = WBAPIFactory.createWBAPI(context.applicationContext)

  // The SDK is registered only once; a later, different config keeps the first registration.
  fun ensureInitialized(context: Context, request: WeiboShareRequest?): Boolean {
    val config = resolveConfig(request)
    if (config.appKey.isEmpty()) {
      Logger.warn("WeiboOpenSdkInitializer", "ensureInitialized: appKey is blank")
      return false
    }
    // Lock-free fast path: cachedConfig is volatile, so a config stored by another thread is seen
    // here without entering the lock.
    cachedConfig?.let { existing ->
      if (existing != config) {
        Logger.warn(
          "WeiboOpenSdkInitializer",
          "ensureInitialized: Weibo SDK is already initialized, keeping existing appKey",
        )
      }
      return true
    }
    synchronized(lock) {
      // Checked again under the lock so that two threads that both missed the fast path do not
      // both call registerApp.
      cachedConfig?.let { existing ->
        if (existing != config) {
          Logger.warn(
            "WeiboOpenSdkInitializer",
            "ensureInitialized: Weibo SDK is already initialized, keeping existing appKey",
          )
        }
        return true
      }
      val appContext = context.applicationContext
      val authInfo = AuthInfo(
        appContext,
        config.appKey,
        config.redirectUrl,
        config.scope,
      )
      createWeiboApi(appContext).registerApp(appContext, authInfo)
      // Stored only after registerApp returns, so if registration throws, cachedConfig stays null
      // and the next call tries again.
      cachedConfig = config
      Logger.debugWithTag(
        "WeiboOpenSdkInitializer",
        "ensureInitialized: appKey=${maskAppKey(config.appKey)}",
      )
    }
    return true
  }

  private fun resolveConfig(request: WeiboShareRequest?): Config {
    val appConfig = AppConfig.getInstance()
    // Request values win whenever they are non-null and are used untrimmed. Config values are
    // trimmed, and a blank one counts as absent. The app key and scope fall back to empty, and the
    // redirect URL falls back to Weibo's default OAuth page.
    return Config(
      appKey = request?.appKey
        ?: appConfig.weiboAppKey?.trim()?.takeIf { it.isNotEmpty() }
        ?: "",
      redirectUrl = request?.redirectUrl
        ?: appConfig.weiboRedirectUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: "https://api.weibo.com/oauth2/default.html",
      scope = request?.scope
        ?: appConfig.weiboScope?.trim()?.takeIf { it.isNotEmpty() }
        ?: "",
    )
  }

  private fun maskAppKey(appKey: String): String {
    // A key such as "abcdefgh" is logged as "abc***fgh". Keys of six characters or fewer are
    // hidden entirely, because their first and last three would show the whole key.
    if (appKey.length <= 6) {
      return "***"
    }
    return "${appKey.take(3)}***${appKey.takeLast(3)}"
  }
}
