/*
 * Toggles HMS push auto-init through HmsMessaging with the application context and logs the new
 * state; when the optional HMS classes are absent at runtime, the failure is caught and only
 * logged.
 */
package huaweipush

import android.content.Context
import com.huawei.hms.push.HmsMessaging
import log.Logger

/**
 * 华为厂商 Push（HMS）的初始化开关。HMS 包是可选依赖：游戏未集成时只记录日志。
 */
object HuaweiPushInitializer {

    private const val TAG = "HuaweiPushInitializer"

    /** Turns HMS push auto-init on or off; does nothing when the HMS push library is missing. */
    @JvmStatic
    fun setAutoInitEnabled(context: Context, enabled: Boolean) {
        try {
            HmsMessaging.getInstance(context.applicationContext).setAutoInitEnabled(enabled)
            Logger.debugWithTag(TAG, "HMS push autoInit=$enabled")
        } catch (e: LinkageError) {
            Logger.debugWithTag(TAG, "HMS push not integrated: ${e.message}")
        }
    }
}
