/*
 * Cancellation callback that clears the SDK login listener, whatever the cause.
 */
package com.renralix.gamesdk

import com.renralix.gamesdk.RenralixSdk as GameSdk

internal object CancelHandler : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // 协程取消时清理监听器
        GameSdk.setLoginListener(null)
    }
}
