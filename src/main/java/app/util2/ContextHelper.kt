/*
 * Provides two context utilities: finding the Activity behind a chain of context wrappers, and
 * converting a dimension resource from pixels to scaled sp units.
 */
package app.util2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object ContextHelper {
    fun findActivity(context: Context?): Activity? {
        var current = context
        // Unwrap context wrappers until an Activity is found
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return current as? Activity
    }

    fun getDimensionSp(context: Context, resId: Int): Int {
        val pixels = context.resources.getDimension(resId)
        val scale = context.resources.displayMetrics.scaledDensity
        // For example, a 42px dimension at scaledDensity 2.625 gives 16, and rounding picks the
        // nearest whole sp.
        return Math.round(pixels / scale)
    }
}
