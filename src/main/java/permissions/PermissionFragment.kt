/*
 * An AndroidX counterpart of LegacyPermissionFragment, used for FragmentActivity hosts. It stores
 * one callback per random request code, asks the framework for the permissions, and maps the
 * returned grant results to onGranted or onDenied. When the last pending request completes, it
 * removes itself from parentFragmentManager.
 */
package permissions

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import log.Logger
import java.util.Random

class PermissionFragment : Fragment() {

    private val callbacks = SparseArray<PermissionCallback>()
    private val random = Random()

    // Picks a request code not already in use, giving up after ten tries.
    private fun nextRequestCode(): Int {
        var code = 0
        var attempt = 0
        do {
            // Draws from 0..0xFFFE and rechecks only against pending codes.
            code = random.nextInt(0xFFFF)
            attempt++
        } while (callbacks.indexOfKey(code) >= 0 && attempt < 10)
        return code
    }

    fun request(permissions: Array<String>, callback: PermissionCallback) {
        val requestCode = nextRequestCode()
        callbacks.put(requestCode, callback)
        requestPermissions(permissions, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retention keeps the pending callbacks alive across configuration changes.
        retainInstance = true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val callback = callbacks.get(requestCode) ?: return
        callbacks.remove(requestCode)

        val activityRef = activity ?: return
        // The entry is already removed here, so a finishing activity means the callback is
        // silently dropped.
        if (activityRef.isFinishing || activityRef.isDestroyed) return

        val denied = mutableListOf<String>()
        val count = minOf(permissions.size, grantResults.size)
        for (index in 0 until count) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[index])
            }
        }

        if (denied.isEmpty()) {
            callback.onGranted()
        } else {
            callback.onDenied(denied)
        }

        // The fragment is removed only when no other request still waits on it. A removal failure
        // is logged rather than thrown.
        if (callbacks.size() == 0) {
            try {
                if (isAdded) {
                    parentFragmentManager.beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                Logger.logUnhandled(e)
            }
        }
    }
}
