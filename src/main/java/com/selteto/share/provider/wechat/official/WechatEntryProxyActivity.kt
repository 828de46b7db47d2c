/*
 * Handles intents sent by the WeChat SDK. onCreate and onNewIntent each create an IWXAPI with the
 * app id from WechatOfficialShareClient and hand it the intent, which leads to onReq or onResp on
 * this Activity. onResp first offers the response to the share client; if the client does not take
 * it, a login response is passed by reflection into the game SDK's account object. onReq and
 * onResp each end with finish().
 */
package com.selteto.share.provider.wechat.official

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renralix.gamesdk.GameSDKImpl
import log.Logger

/** Internal Activity that receives WeChat SDK callbacks. */
class WechatEntryProxyActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    /**
     * Compatibility bridge:
     * if a WeChat login response is delivered to this proxy Activity, forward it back into
     * the SDK's private AccountInterface.loginResponse to keep the account callback flow alive.
     */
    private fun dispatchLegacyWechatLogin(resp: BaseResp?): Boolean {
        // Response type 1 is the login (auth) response.
        if (resp == null || resp.type != 1) {
            // Non-login responses, and a null response, are not forwarded.
            return false
        }
        // The reflection chain is the static GameSDKImpl.get(), then getAccount(), then
        // getAccountInterface(). loginResponse is looked up among the declared methods and made
        // accessible, so it does not need to be public. A missing method or an exception thrown
        // inside it is logged, and false is returned.
        return runCatching {
            val sdkInstance = GameSDKImpl::class.java.getMethod("get").invoke(null)
            val account = GameSDKImpl::class.java.getMethod("getAccount").invoke(sdkInstance)
            val accountInterface = account.javaClass.getMethod("getAccountInterface").invoke(account)
                ?: return false
            val method = accountInterface.javaClass.getDeclaredMethod(
                "loginResponse",
                BaseResp::class.java,
            )
            method.isAccessible = true
            method.invoke(accountInterface, resp)
            true
        }.onFailure { error ->
            Logger.warnWithThrowable(TAG, "dispatchLegacyWechatLogin failed", error)
        }.getOrDefault(false)
    }

    private fun handleWechatIntent(intent: Intent?) {
        val appId = WechatOfficialShareClient.resolveAppId(this)
        // A null app id is passed as an empty string rather than skipping API creation.
        api = WXAPIFactory.createWXAPI(this, appId ?: "", false)
            .also { instance ->
                runCatching {
                    instance?.handleIntent(intent, this)
                }.onFailure { error ->
                    Logger.warnWithThrowable(TAG, "handleWechatIntent failed", error)
                    // If handling the intent throws, no callback will close the Activity, so it
                    // finishes here.
                    finish()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent() returns the latest delivery instead of the
        // one from onCreate.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        Logger.debugWithTag(TAG, "onReq: type=${req?.type}")
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A true result means the share client took this response, so the login fallback is
        // skipped.
        if (WechatOfficialShareClient.handleResponse(resp)) {
            finish()
            return
        }
        // Fallback for legacy login callback path.
        if (!dispatchLegacyWechatLogin(resp)) {
            Logger.debugWithTag(TAG, "onResp skipped: type=${resp?.type}, errCode=${resp?.errCode}")
        }
        finish()
    }

    companion object {
        private const val TAG = "WechatEntryProxyActivity"
    }
}
