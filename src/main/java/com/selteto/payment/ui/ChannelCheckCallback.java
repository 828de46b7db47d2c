/*
 * Handles the "pay" shield check, the first step before channels are fetched. When payment is not
 * shielded it runs the "alipay" check with an AlipayFallbackCallback that reads this object's
 * fields; when payment is shielded or the check fails, it reports payment as disabled. Results for
 * a replaced or destroyed session are ignored.
 */
package com.selteto.payment.ui;

import app.cps.ShieldConfigManager;

import app.pay.PaymentInfo;

class ChannelCheckCallback implements ShieldConfigManager.ShieldCallback {
    final PayWindowManager windowManager;
    final String sessionId;
    final PaymentInfo paymentInfo;
    final long startTime;

    ChannelCheckCallback(PayWindowManager windowManager, String sessionId,
                         PaymentInfo paymentInfo, long startTime) {
        this.windowManager = windowManager;
        this.sessionId = sessionId;
        this.paymentInfo = paymentInfo;
        this.startTime = startTime;
    }

    @Override
    public void onResult(boolean b) {
        // The session check comes first, so a stale result neither starts another check nor
        // reports a failure.
        if (!PayWindowManager.isSessionActive(windowManager, sessionId)) {
            return;
        }
        if (!b) {
            ShieldConfigManager.getInstance().checkShield("alipay", new AlipayFallbackCallback(this));
        } else {
            PayWindowManager.reportPaymentDisabledFrom(windowManager, paymentInfo, "PaymentDisabled");
        }
    }

    @Override
    public void onFail(int i, String s) {
        if (!PayWindowManager.isSessionActive(windowManager, sessionId)) {
            return;
        }
        PayWindowManager.reportPaymentDisabledFrom(windowManager, paymentInfo, "PaymentDisabled");
    }
}
