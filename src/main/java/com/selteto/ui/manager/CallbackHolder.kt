/*
 * Holds at most one pending callback; each setPending replaces the previous one, and invokePending
 * runs the stored callback once and then forgets it.
 */
package com.selteto.ui.manager

/**
 * 临时持有一个待执行的回调。
 */
internal object CallbackHolder {
    private var pendingCallback: (() -> Unit)? = null

    @JvmStatic
    @Synchronized
    fun setPending(callback: (() -> Unit)?) {
        // 单槽覆盖：仅保留最近一次待执行回调
        pendingCallback = callback
    }

    @JvmStatic
    @Synchronized
    fun clearPending() {
        pendingCallback = null
    }

    @JvmStatic
    fun invokePending() {
        // The callback is read and cleared under the lock so two callers cannot both run it, then
        // it is invoked after the lock is released.
        val callback: (() -> Unit)? = synchronized(this) {
            pendingCallback.also { pendingCallback = null }
        }
        callback?.invoke()
    }
}
