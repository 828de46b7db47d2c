package com.selteto.share.runtime

import app.share.PlatformSharer
import share.ShareManager

/**
 * Internal installer for unified share runtime.
 */
internal object ShareRuntimeInstaller {
    /**
     * Lets Java callers use ShareRuntimeInstaller.install() without going through INSTANCE.
     */
    @JvmStatic
    fun install() {
        ShareManager.registerRuntime(PlatformSharer)
    }
}
