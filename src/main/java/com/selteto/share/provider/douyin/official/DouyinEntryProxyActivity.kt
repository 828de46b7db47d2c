/*
 * An Activity that only relays Douyin return Intents: a first launch and a re-delivered Intent
 * both go to DouyinOfficialShareClient.handleIntent without a callback, and then the Activity
 * finishes at once.
 */
package com.selteto.share.provider.douyin.official

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 抖音开放平台回跳入口代理 Activity。
 *
 * 把回跳 Intent 交给 [DouyinOfficialShareClient] 处理后立即关闭自身。
 */
class DouyinEntryProxyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDouyinIntent(intent = intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest Intent.
        setIntent(intent)
        handleDouyinIntent(intent = intent)
    }

    private fun handleDouyinIntent(intent: Intent?) {
        DouyinOfficialShareClient.handleIntent(
            activity = this,
            intent = intent,
            callback = null
        )
        finish()
    }
}
