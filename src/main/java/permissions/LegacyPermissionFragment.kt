/*
 * A headless platform Fragment that asks for runtime permissions and hands each result to the
 * callback stored under that request's code. PermissionHelper adds it to a non-AndroidX activity
 * under a tag and then calls request(). The framework later delivers onRequestPermissionsResult,
 * which drops the callback entry and splits the answers into granted and denied. Once no requests
 * are pending, the fragment removes itself.
 */
package permissions

import android.annotation.SuppressLint
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import log.Logger
import java.util.Random

class LegacyPermissionFragment : Fragment() {

    /**
     * Pending callbacks keyed by request code. An entry lives from request() until its result
     * arrives, and only an empty map lets the fragment remove itself.
     */
    private val callbacks = SparseArray<PermissionCallback>()
    private val random = Random()

    @SuppressLint("ObsoleteSdkInt")
    private fun removeFragmentIfIdle() {
        // Another request is still waiting for its result, so the fragment must stay attached to
        // receive it.
        if (callbacks.size() != 0) return
        try {
            if (!isAdded) return
            val fragmentManager = fragmentManager ?: return
            val transaction = fragmentManager.beginTransaction() ?: return
            val updated = transaction.remove(this) ?: return
            // commitAllowingStateLoss lets the removal go through after the activity has saved its
            // state, where a plain commit would throw.
            updated.commitAllowingStateLoss()
        } catch (e: Exception) {
            Logger.logUnhandled(e)
        }
    }

    // Picks a request code not already in use, giving up after ten tries.
    private fun nextRequestCode(): Int {
        var attempt = 0
        var code = 0
        do {
            // Codes fall in 0..0xFFFE, so they fit in 16 bits. Collisions are checked only against
            // codes that are still pending.
            val nextCode = random.nextInt(0xFFFF)
            code = nextCode
            attempt++
        } while (callbacks.indexOfKey(code) >= 0 && attempt < 10)
        return code
    }

    @SuppressLint("ObsoleteSdkInt")
    fun request(permissions: Array<String>, callback: PermissionCallback) {
        val requestCode = nextRequestCode()
        callbacks.put(requestCode, callback)
        requestPermissions(permissions, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance across configuration changes keeps the callbacks map, so a result
        // that arrives after a rotation still finds its callback.
        retainInstance = true
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val callback = callbacks.get(requestCode) ?: return
        // The entry is dropped before the activity check, so if the activity is finishing the
        // callback never fires and is not kept.
        callbacks.remove(requestCode)

        val activityRef = activity ?: return
        if (activityRef.isFinishing || activityRef.isDestroyed) return

        val denied = mutableListOf<String>()
        // Iterating to the shorter length guards against mismatched arrays. For example, [CAMERA,
        // RECORD_AUDIO] with [GRANTED, DENIED] gives denied = [RECORD_AUDIO] and leads to
        // onDenied. If both arrays are empty, onGranted is called.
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

        removeFragmentIfIdle()
    }
}
