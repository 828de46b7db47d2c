/*
 * The result contract for a permission request: either all granted, or the list of denied ones.
 */
package permissions

interface PermissionCallback {
    fun onGranted()
    fun onDenied(deniedPermissions: List<String>)
}
