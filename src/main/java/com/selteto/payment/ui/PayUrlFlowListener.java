/*
 * Serves the pay fragment for one session: it supplies the channel options built by
 * PayWindowManager, creates an order when a channel is picked, and reports cancellation. startPay
 * and onCancel check the session first, so a window from a replaced or destroyed session starts no
 * orders and reports no cancel.
 */
package com.selteto.payment.ui;

import android.os.SystemClock;

import agreement.ui.PayFragment;

import java.util.List;

import log.Logger;

import app.pay.ChannelInfo;
import app.pay.PaymentInfo;
import app.pay.PaymentManager;

import app.pay2.PayRequests;

class PayUrlFlowListener implements PayFragment.PayHandler {
    final PayWindowManager windowManager;
    final long startTime;
    /**
     * Raw list of PayFragment.PayChannelOption; showPayFragment creates this listener only with a
     * non-empty list.
     */
    final List payChannels;
    final String sessionId;
    final PaymentInfo paymentInfo;

    PayUrlFlowListener(PayWindowManager windowManager, long startTime, List payChannels,
                       String sessionId, PaymentInfo paymentInfo) {
        this.windowManager = windowManager;
        this.startTime = startTime;
        this.payChannels = payChannels;
        this.sessionId = sessionId;
        this.paymentInfo = paymentInfo;
    }

    @Override
    public void startPay(String channelType, PayFragment.PayResultListener payResultListener) {
        if (!PayWindowManager.isSessionActive(windowManager, sessionId)) {
            return;
        }
        // startedAt times only this order request; startTime from showPayList is kept for the
        // total in loadChannels.
        long startedAt = SystemClock.elapsedRealtime();
        Logger.info("PayPerf", "payment.pay_url.start channel=" + channelType);
        // The channel type is stored on the PaymentInfo before the request. The ChannelInfo
        // carries only the name, which handlePayUrlResponse later uses to choose between
        // wxpay_app, alipay_app and the generic path.
        paymentInfo.setCallbackInfo(channelType);
        ChannelInfo info = new ChannelInfo();
        info.setName(channelType);
        new PayRequests().createOrder(info, paymentInfo, new PayUrlCallback(this, startedAt, channelType, info, payResultListener));
    }

    @Override
    public void loadChannels(PayFragment.ChannelsListener channelsListener) {
        Logger.info("PayPerf", "payment.fragment.on_load_channels total="
                + (SystemClock.elapsedRealtime() - startTime) + "ms, count="
                + (payChannels == null ? 0 : payChannels.size()));
        channelsListener.onChannelsLoaded(payChannels);
    }

    @Override
    public void onCancel() {
        if (PayWindowManager.isSessionActive(windowManager, sessionId)) {
            PaymentManager.getInstance().getPaymentSdk().payCancel(paymentInfo, "");
        }
    }
}
