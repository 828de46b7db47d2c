/*
 * Entry point for runtime permission requests and status checks. request() moves itself onto the
 * main thread and unwraps the Context to an Activity. It then attaches or reuses a headless
 * fragment, an AndroidX one for FragmentActivity hosts and a platform one otherwise, which
 * performs the request and calls back. Before each request, markRequested records the permissions
 * in SharedPreferences. wasRequested, shouldRequestNotificationPermission and isPermanentlyDenied
 * read that record to tell first-time asks from repeated ones. Notification and storage requests
 * are short-circuited by API level and device checks.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.cps.DeviceInfo
import log.Logger
import java.util.Locale

object PermissionHelper {
    /**
     * Preferences file holding one "requested_<permission>" boolean per permission ever asked for.
     */
    private const val PREF_NAME = "sdk_permission_helper"
    private const val TAG = "PermissionFragment"
    /**
     * The legacy fragment lives in the platform fragment manager, separately from the AndroidX one
     * tagged with TAG.
     */
    private const val TAG_NATIVE = "PermissionFragmentNative"
    /**
     * Main-looper handler used to move callbacks onto the main thread and to defer retries to a
     * later loop pass.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun requestViaLegacyFragment(
        activity: Activity,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        val fragmentManager = activity.fragmentManager
        val existing = fragmentManager.findFragmentByTag(TAG_NATIVE)
        var fragment = existing as? LegacyPermissionFragment
        if (fragment == null) {
            // The tag is held by a fragment of another type, so it is removed first to free the
            // tag for a new fragment.
            if (existing != null) {
                try {
                    fragmentManager.beginTransaction()
                        .remove(existing)
                        .commitAllowingStateLoss()
                    fragmentManager.executePendingTransactions()
                } catch (e: Exception) {
                    Logger.logUnhandled(e)
                }
            }

            fragment = LegacyPermissionFragment()
            try {
                fragmentManager.beginTransaction()
                    .add(fragment, TAG_NATIVE)
                    .commitAllowingStateLoss()
                // executePendingTransactions makes the add take effect now, so the fragment is
                // attached before request() calls requestPermissions.
                fragmentManager.executePendingTransactions()
            } catch (e: IllegalStateException) {
                // Retry on the next loop pass when another transaction is still running.
                if (e.message.orEmpty().contains("already executing transactions")) {
                    // The retry re-enters request() from the top, so the thread and activity-state
                    // checks run again.
                    mainHandler.post {
                        retryLegacyRequest(activity, permissions, callback)
                    }
                    return
                }
                Logger.logUnhandled(e)
                // Any other failure to attach reports every permission as denied, so the caller
                // always gets an answer.
                callback.onDenied(permissions.toList())
                return
            } catch (e: Exception) {
                Logger.logUnhandled(e)
                callback.onDenied(permissions.toList())
                return
            }
        }

        // Recorded before the dialog shows, so the flag is set even if no result ever comes back.
        markRequested(activity, permissions)
        fragment.request(permissions, callback)
    }

    private fun retryLegacyRequest(
        activity: Activity,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        request(activity, permissions, callback)
    }

    @JvmStatic
    fun requestNotificationPermission(context: Context, callback: PermissionCallback) {
        // Below the required level, POST_NOTIFICATIONS needs no prompt and is reported granted. On
        // the main thread this happens synchronously.
        if (!isRuntimeRequestRequired()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { notifyGranted(callback) }
                return
            }
            callback.onGranted()
            return
        }

        request(context, PermissionGroups.notificationPermissions(), callback)
    }

    private fun notifyGranted(callback: PermissionCallback) {
        callback.onGranted()
    }

    private fun requestViaSupportFragment(
        activity: FragmentActivity,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        // This mirrors requestViaLegacyFragment, but commitNow* runs the transaction
        // synchronously, so no executePendingTransactions call is needed.
        val fragmentManager = activity.supportFragmentManager
        val existing = fragmentManager.findFragmentByTag(TAG)
        var fragment = existing as? PermissionFragment
        if (fragment == null) {
            if (existing != null) {
                try {
                    fragmentManager.beginTransaction()
                        .remove(existing)
                        .commitNowAllowingStateLoss()
                } catch (e: Exception) {
                    Logger.logUnhandled(e)
                }
            }

            fragment = PermissionFragment()
            try {
                fragmentManager.beginTransaction()
                    .add(fragment, TAG)
                    .commitNowAllowingStateLoss()
            } catch (e: IllegalStateException) {
                // Retry on the next loop pass when another transaction is still running.
                if (e.message.orEmpty().contains("already executing transactions")) {
                    mainHandler.post {
                        retrySupportRequest(activity, permissions, callback)
                    }
                    return
                }
                Logger.logUnhandled(e)
                callback.onDenied(permissions.toList())
                return
            } catch (e: Exception) {
                Logger.logUnhandled(e)
                callback.onDenied(permissions.toList())
                return
            }
        }

        markRequested(activity, permissions)
        fragment.request(permissions, callback)
    }

    private fun retrySupportRequest(
        activity: FragmentActivity,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        request(activity, permissions, callback)
    }

    @JvmStatic
    fun isRuntimeRequestRequired(): Boolean {
        // True on API 33+. On 31–32 it is true only when isHuaweiOrHonor matches. Below 31 it is
        // false.
        if (Build.VERSION.SDK_INT >= 33) return true
        return Build.VERSION.SDK_INT >= 31 && isHuaweiOrHonor()
    }

    @JvmStatic
    fun shouldShowRationale(activity: Activity, permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    @JvmStatic
    fun hasExactAlarmPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // A missing AlarmManager counts as no permission.
        return alarmManager != null && alarmManager.canScheduleExactAlarms()
    }

    @JvmStatic
    fun shouldRequestNotificationPermission(activity: Activity): Boolean {
        if (!isRuntimeRequestRequired()) return false
        if (hasNotificationPermission(activity)) return false

        val permission = Manifest.permission.POST_NOTIFICATIONS
        // After an earlier request, the rationale flag decides. It is true after a plain denial
        // and false after a permanent one, so only the former asks again. When isXiaomiDevice
        // matches, this always returns false.
        if (wasRequested(activity, permission)) {
            if (!isXiaomiDevice()) {
                return shouldShowRationale(activity, permission)
            }
            return false
        }

        return true
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        var depth = 0
        // Walks the ContextWrapper chain of base contexts until an Activity turns up. It stops
        // after about 20 levels or at the first non-wrapper, and returns null in either case.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
            depth++
            if (depth > 20) break
        }
        return null
    }

    @JvmStatic
    fun openAppSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:" + context.packageName)
            }
            if (context !is Activity) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.logUnhandled(e)
        }
    }

    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean {
        return isPermissionGranted(context, Manifest.permission.CAMERA)
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        // Where no runtime prompt applies, the permission is treated as held.
        if (!isRuntimeRequestRequired()) return true
        return isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun areAllGranted(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun wasRequested(context: Context, permission: String): Boolean {
        // Defaults to false for permissions never passed through markRequested.
        return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean("requested_$permission", false)
    }

    private fun isHuaweiOrHonor(): Boolean {
        val manufacturer = normalize(Build.MANUFACTURER)
        val brand = normalize(Build.BRAND)
        // Exact equality on normalized values, plus DeviceInfo.isHarmonyOs.
        return manufacturer == "huawei" ||
            brand == "huawei" ||
            manufacturer == "honor" ||
            brand == "honor" ||
            DeviceInfo.isHarmonyOs()
    }

    @JvmStatic
    fun isPreTiramisu(): Boolean {
        return Build.VERSION.SDK_INT < 33
    }

    @JvmStatic
    fun isPermanentlyDenied(activity: Activity, permission: String): Boolean {
        if (isPermissionGranted(activity, permission)) return false
        if (!wasRequested(activity, permission)) return false
        // "Permanently denied" means not granted, asked before, and the system no longer offers a
        // rationale.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    @JvmStatic
    fun isXiaomiDevice(): Boolean {
        val manufacturer = normalize(Build.MANUFACTURER)
        val brand = normalize(Build.BRAND)
        // Substring matches on both manufacturer and brand, so values that merely contain a listed
        // name also count.
        return manufacturer.contains("xiaomi") ||
            brand.contains("xiaomi") ||
            manufacturer.contains("redmi") ||
            brand.contains("redmi") ||
            manufacturer.contains("poco") ||
            brand.contains("poco")
    }

    private fun markRequested(context: Context, permissions: Array<String>) {
        val editor = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
        for (permission in permissions) {
            editor.putBoolean("requested_$permission", true)
        }
        // apply() writes asynchronously, but later reads in this process see the new values.
        editor.apply()
    }

    private fun normalize(value: String?): String {
        // Null becomes "". Locale.ROOT keeps the lowercase result independent of the device
        // locale.
        return value?.trim()?.lowercase(Locale.ROOT).orEmpty()
    }

    @JvmStatic
    fun request(context: Context, permissions: Array<String>, callback: PermissionCallback) {
        // Fragment transactions and callbacks must run on the main thread, so off-thread calls
        // repost the whole request.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                retryRequest(context, permissions, callback)
            }
            return
        }

        if (permissions.isEmpty()) {
            callback.onGranted()
            return
        }

        // Duplicates are removed so each permission appears once in the request and in any denied
        // list.
        val permissionArray = permissions.distinct().toTypedArray()
        val activity = findActivity(context)
        // Without an Activity no dialog can be shown, so everything is reported denied.
        if (activity == null) {
            callback.onDenied(permissionArray.toList())
            return
        }

        if (activity.isFinishing || activity.isDestroyed) {
            callback.onDenied(permissionArray.toList())
            return
        }

        // AndroidX hosts use the support fragment manager. Plain activities fall back to the
        // platform one.
        if (activity is FragmentActivity) {
            requestViaSupportFragment(activity, permissionArray, callback)
        } else {
            requestViaLegacyFragment(activity, permissionArray, callback)
        }
    }

    private fun retryRequest(
        context: Context,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        request(context, permissions, callback)
    }

    @JvmStatic
    fun requestCameraPermission(context: Context, callback: PermissionCallback) {
        request(context, PermissionGroups.cameraPermissions(), callback)
    }

    @JvmStatic
    fun requestExactAlarmPermission(context: Context): Boolean {
        // Returns true only when nothing needs asking. Otherwise it opens the system screen and
        // returns false, because the user's choice is not reported back and the caller must
        // recheck with hasExactAlarmPermission.
        if (Build.VERSION.SDK_INT < 31 || hasExactAlarmPermission(context)) {
            return true
        }

        try {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:" + context.packageName)
            }
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.logUnhandled(e)
            // If the exact-alarm screen cannot be opened, the general app details page is shown
            // instead.
            openAppSettings(context)
        }
        return false
    }

    @JvmStatic
    fun requestStoragePermissions(context: Context, callback: PermissionCallback) {
        // On API 33+ the storage pair is reported denied without any prompt, and the callback is
        // posted to the main thread when called off it.
        if (!isPreTiramisu()) {
            val permissions = PermissionGroups.storagePermissions().toList()
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post {
                    notifyDenied(callback, permissions)
                }
            } else {
                callback.onDenied(permissions)
            }
            return
        }

        request(context, PermissionGroups.storagePermissions(), callback)
    }

    private fun notifyDenied(callback: PermissionCallback, permissions: List<String>) {
        callback.onDenied(permissions)
    }
}
