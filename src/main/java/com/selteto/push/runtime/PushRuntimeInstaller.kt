/*
 * Registers the LocalPushDelegate object with LocalNotifier through one static install call that
 * Java code can use.
 */
package com.selteto.push.runtime

import telnomex.localpush.LocalPushDelegate
import push.LocalNotifier

/**
 * push 运行时接入入口。
 */
object PushRuntimeInstaller {

    /**
     * 注册推送运行委托。
     */
    @JvmStatic
    fun install() {
        LocalNotifier.register(LocalPushDelegate)
    }
}
