package com.lorritix.moto.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.account.AppConfig;
import app.pay.PaymentInfo;
import app.pay.PaymentManager;

import log.Logger;

import model.PayError;

/**
 * Receives the WeChat pay result (WeChat starts &lt;applicationId&gt;.wxapi.WXPayEntryActivity).
 * PaymentLauncher.payWithWechat stores the order in the static fields before WeChat opens. A
 * cancel or an error is reported here; a success is left to the server order query that
 * PaymentLauncher registered, because payment only counts once the server confirms it.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";

    /** The order of the WeChat payment in progress; taken and cleared by the first pay result. */
    public static PaymentInfo paymentInfo;
    public static String orderId;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        try {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, AppConfig.getInstance().wxAppId, false);
            }
            // False means the intent carried nothing for this handler, so no callback follows.
            if (!api.handleIntent(intent, this)) {
                finish();
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "handleIntent failed", e);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            deliverPayResult(resp);
        } else {
            Logger.info(TAG, "onResp ignored: type=" + (resp == null ? "null" : resp.getType()));
        }
        finish();
    }

    private static void deliverPayResult(BaseResp resp) {
        PaymentInfo info = paymentInfo;
        String order = orderId;
        paymentInfo = null;
        orderId = null;
        Logger.info(TAG, "pay result errCode=" + resp.errCode + " order=" + order);
        if (info == null) {
            // No payment is waiting (e.g. the process was restarted); nothing to report to.
            return;
        }
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Confirmed by the order query PaymentLauncher runs when the game resumes.
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PaymentManager.getInstance().getPaymentSdk().payCancel(info, order);
                break;
            default:
                PaymentManager.getInstance().getPaymentSdk().payFail(info, order,
                        new PayError(15, resp.errStr == null ? "" : resp.errStr));
                break;
        }
    }
}
