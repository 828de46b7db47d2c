/*
 * Routes push operations (alias, badge count, local notifications) to TelnoMexClient, gated by a
 * single initialized flag that only init sets, from the result of TelnoMexClient.init. Until init
 * succeeds, each operation logs a warning under the TelnoMexRuntime tag and then either returns
 * false or, for the listener variants, falls back to the BamBooCore default implementation.
 * Calling init again replaces the flag, so a later failed init turns the gate off again.
 */
package telnomex.localpush

import android.content.Context
import log.Logger
import telnomex.TelnoMexClient
import push.BamBooCore
import push.FileInspector
import push.ResultListener

/**
 * 推送运行时本地通知转发器。
 *
 * 在推送运行时未启用时拦截调用并输出日志。
 */
internal object LocalPushDelegate : BamBooCore {
    /** 标记推送运行时是否已经完成初始化。 */
    private var initialized = false

    /** 删除推送配置中的别名。 */
    override fun clearAlias(): Boolean {
        // 运行时关闭时直接拒绝别名操作。
        if (!initialized) {
            // Returns false without calling TelnoMexClient.deleteAlias, so nothing is sent to the
            // client before init has succeeded.
            Logger.warn("TelnoMexRuntime", "清除推送别名失败：推送运行时未启用，请先初始化推送")
            return false
        }
        return TelnoMexClient.deleteAlias()
    }

    /** 发送本地通知，并同时设置角标数。 */
    override fun sendLocalNotification(context: Context, id: Long, title: String, message: String, time: Long, jsonExtras: String?, badge: Int?, category: String?, listener: ResultListener?): Boolean {
        // 运行时关闭时交给接口的默认实现处理。
        if (!initialized) {
            Logger.warn("TelnoMexRuntime", "发送本地通知失败：推送运行时未启用，请先初始化推送")
            // The fallback calls the seven-argument interface default, so badge and category are
            // not passed on; the result is whatever that BamBooCore default returns.
            return super.sendLocalNotification(context, id, title, message, time, jsonExtras, listener)
        }
        // Badge and category travel with the notification through scheduleLocalNotification
        // instead of a separate setBadgeCount call.
        return TelnoMexClient.scheduleLocalNotification(context, id, title, message, time, jsonExtras, badge, category, listener)
    }

    /** 发送一条本地通知。 */
    override fun sendLocalNotification(context: Context, id: Long, title: String, message: String, time: Long, jsonExtras: String?): Boolean {
        // 运行时关闭时直接返回失败。
        if (!initialized) {
            Logger.warn("TelnoMexRuntime", "发送本地通知失败：推送运行时未启用，请先初始化推送")
            return false
        }
        return TelnoMexClient.sendLocalNotification(context, id, title, message, time, jsonExtras)
    }

    /** 发送带监听器的本地通知，并返回执行结果。 */
    override fun sendLocalNotification(context: Context, id: Long, title: String, message: String, time: Long, jsonExtras: String?, listener: ResultListener?): Boolean {
        // 运行时关闭时交给接口的默认实现处理。
        if (!initialized) {
            Logger.warn("TelnoMexRuntime", "发送本地通知失败：推送运行时未启用，请先初始化推送")
            // The listener reaches the interface default unchanged, matching the fallback of the
            // badge variant above.
            return super.sendLocalNotification(context, id, title, message, time, jsonExtras, listener)
        }
        return TelnoMexClient.sendLocalNotificationWithCallback(context, id, title, message, time, jsonExtras, listener)
    }

    /**
     * Forwards the count to TelnoMexClient.setBadgeCount only after a successful init; otherwise
     * it returns false without touching the badge.
     */
    override fun setBadgeCount(badgeCount: Int): Boolean {
        // 运行时关闭时不刷新桌面角标。
        if (!initialized) {
            Logger.warn("TelnoMexRuntime", "设置角标数量失败：推送运行时未启用，请先初始化推送")
            return false
        }
        return TelnoMexClient.setBadgeCount(badgeCount)
    }

    /** 设置推送别名。 */
    override fun setAlias(alias: String): Boolean {
        // 运行时关闭时不执行别名写入。
        if (!initialized) {
            Logger.warn("TelnoMexRuntime", "设置推送别名失败：推送运行时未启用，请先初始化推送")
            return false
        }
        return TelnoMexClient.setAlias(alias)
    }

    /** 初始化内置推送运行时。 */
    override fun init(context: Context, config: FileInspector) {
        // 记录初始化结果，失败时不输出就绪日志。
        initialized = TelnoMexClient.init(context, config)
        // On failure the method returns silently, with no error logged here, and every other
        // operation keeps returning early until a later init succeeds.
        if (!initialized) {
            return
        }
        Logger.debugWithTag("TelnoMexRuntime", "TelnoMex 运行时已就绪")
    }

}
