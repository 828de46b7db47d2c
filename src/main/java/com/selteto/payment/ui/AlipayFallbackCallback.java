/*
 * Turns the alipay shield result into the hideAlipay flag and starts the wxpay check through
 * PayWindowManager, using the session, payment and start time held by the ChannelCheckCallback
 * that created it.
 */
package com.selteto.payment.ui;

import app.cps.ShieldConfigManager;

class AlipayFallbackCallback implements ShieldConfigManager.ShieldCallback {
    final ChannelCheckCallback owner;

    AlipayFallbackCallback(ChannelCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean shielded) {
        PayWindowManager.requestWxPayFrom(owner.windowManager, owner.paymentInfo, owner.sessionId, owner.startTime, shielded);
    }

    @Override
    public void onFail(int i, String s) {
        // A failed check hides alipay; the session itself is checked later, in loadChannelList.
        PayWindowManager.requestWxPayFrom(owner.windowManager, owner.paymentInfo, owner.sessionId, owner.startTime, true);
    }
}
