/*
 * Decides whether a share can be offered by asking PackageManager whether any known package for
 * the platform is installed. packagesForPlatform first filters by content type and then maps the
 * label to a package list. isPlatformInstalled treats a null list as installed, probes the
 * packages in order, and logs timing steps only for the WECHAT_SESSION and WECHAT_TIMELINE labels.
 */
package app.share

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import log.Logger
import share.ContentType
import share.SharePlatform

/** Checks from an Activity whether the app for a share platform is installed. */
object SharePlatformAvailability {
  private val DOUYIN_PACKAGES = arrayOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live")
  private val WEIBO_PACKAGES = arrayOf("com.sina.weibo")
  private val WECHAT_PACKAGES = arrayOf("com.tencent.mm")
  private val QQ_PACKAGES = arrayOf("com.tencent.mobileqq", "com.tencent.tim", "com.tencent.qqlite")
  private val TAPTAP_PACKAGES = arrayOf("com.taptap", "com.taptap.global")
  private val BILIBILI_PACKAGES = arrayOf("tv.danmaku.bili")

  /**
   * Text allows four labels, image eight and video two. Any type outside text, image and video
   * yields null.
   */
  private fun packagesForPlatform(platform: String, type: String): Array<String>? {
    val support = if (type == ContentType.TEXT.value) {
      platform == SharePlatform.WEIBO.label ||
        platform == SharePlatform.WECHAT_SESSION.label ||
        platform == SharePlatform.WECHAT_TIMELINE.label ||
        platform == SharePlatform.BILIBILI.label
    } else if (type == ContentType.IMAGE.value) {
      platform == SharePlatform.DOUYIN.label ||
        platform == SharePlatform.WEIBO.label ||
        platform == SharePlatform.WECHAT_SESSION.label ||
        platform == SharePlatform.WECHAT_TIMELINE.label ||
        platform == SharePlatform.QQ.label ||
        platform == SharePlatform.QZONE.label ||
        platform == SharePlatform.TAPTAP.label ||
        platform == SharePlatform.BILIBILI.label
    } else {
      type == ContentType.VIDEO.value &&
        (platform == SharePlatform.DOUYIN.label || platform == SharePlatform.WEIBO.label)
    }
    if (!support) return null
    return when (platform) {
      SharePlatform.DOUYIN.label -> DOUYIN_PACKAGES
      SharePlatform.WEIBO.label -> WEIBO_PACKAGES
      SharePlatform.WECHAT_SESSION.label, SharePlatform.WECHAT_TIMELINE.label -> WECHAT_PACKAGES
      SharePlatform.QQ.label, SharePlatform.QZONE.label -> QQ_PACKAGES
      SharePlatform.TAPTAP.label -> TAPTAP_PACKAGES
      SharePlatform.BILIBILI.label -> BILIBILI_PACKAGES
      else -> null
    }
  }

  fun isPlatformInstalled(activity: Activity, platform: String, type: String): Boolean {
    // With no package list there is nothing to check. So TAPTAP with text, or any unknown type,
    // counts as installed.
    val packages = packagesForPlatform(platform, type) ?: return true
    val trace = platform == SharePlatform.WECHAT_SESSION.label || platform == SharePlatform.WECHAT_TIMELINE.label
    val begin = SystemClock.elapsedRealtime()
    // Elapsed times in every trace line are measured from begin, taken at the start of this call.
    fun log(step: String, extra: String) {
      Logger.info(
        "SharePlatformAvailability",
        "WX_SHARE_TRACE step=$step elapsedMs=${SystemClock.elapsedRealtime() - begin} " +
          "thread=${Thread.currentThread().name} main=${Looper.myLooper() == Looper.getMainLooper()} $extra",
      )
    }
    if (trace) log("availability.begin", "platform=$platform, type=$type")
    // any stops at the first installed package, so list order decides how many queries run. For
    // QQ, a present first package means the other two are never checked.
    return packages.any { packageName ->
      val packageBegin = SystemClock.elapsedRealtime()
      if (trace) log("availability.packageQuery.begin", "package=$packageName")
      try {
        @Suppress("DEPRECATION")
        activity.packageManager.getPackageInfo(packageName, 0)
        if (trace) {
          log(
            "availability.packageQuery.end",
            "package=$packageName, installed=true, stepMs=${SystemClock.elapsedRealtime() - packageBegin}",
          )
        }
        true
      } catch (e: PackageManager.NameNotFoundException) {
        if (trace) {
          log(
            "availability.packageQuery.end",
            "package=$packageName, installed=false, stepMs=${SystemClock.elapsedRealtime() - packageBegin}",
          )
        }
        false
      }
    }.also { installed ->
      if (trace) log("availability.end", "installed=$installed")
    }
  }
}
