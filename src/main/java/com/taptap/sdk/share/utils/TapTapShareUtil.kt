/*
 * Asks the package manager about one fixed package: whether it is installed, and whether it
 * declares an activity for a multi-image send. Neither check starts anything.
 */
package com.taptap.sdk.share.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Checks on the TapTap client that [com.taptap.sdk.share.TapTapShare] sends to.
 */
object TapTapShareUtil {
    private const val TAPTAP_PACKAGE = "com.taptap"

    @JvmStatic
    fun checkTapTapInstall(activity: Activity): Boolean {
        return try {
            // Flags 0 ask for basic info only; an absent package throws NameNotFoundException,
            // which becomes false.
            activity.packageManager.getPackageInfo(TAPTAP_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * True when the installed client has an activity for the image send that TapTapShare starts.
     */
    @JvmStatic
    fun checkTapTapSupportShare(activity: Activity): Boolean {
        // The query matches only activities of that package that accept ACTION_SEND_MULTIPLE with
        // an image type; an empty result gives false.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setPackage(TAPTAP_PACKAGE)
            .setType("image/*")
        return activity.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}
