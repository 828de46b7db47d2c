/*
 * Fixed permission sets that PermissionHelper passes to request(). Each call builds a new array.
 */
package permissions

import android.Manifest

object PermissionGroups {
    @JvmStatic
    fun cameraPermissions(): Array<String> {
        return arrayOf(Manifest.permission.CAMERA)
    }

    /**
     * PermissionHelper asks for this pair only below API 33.
     */
    @JvmStatic
    fun storagePermissions(): Array<String> {
        return arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    @JvmStatic
    fun notificationPermissions(): Array<String> {
        return arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    }
}
