/*
 * Receives the create-order reply for the channel chosen in PayUrlFlowListener.startPay. A success
 * goes to handlePayUrlResponse with the same ChannelInfo. A failure tells the fragment's result
 * listener false, with the server message. Both paths log the time elapsed since startPay. Replies
 * for a session that is no longer current are dropped without notifying the listener.
 */
package com.selteto.payment.ui;

import android.os.SystemClock;

import agreement.ui.PayFragment;

import log.Logger;

import http.ResponseCallback;

import app.pay.ChannelInfo;

class PayUrlCallback implements ResponseCallback {
    final PayUrlFlowListener owner;
    final long startTime;
    final String channelName;
    final ChannelInfo channel;
    final PayFragment.PayResultListener resultListener;

    PayUrlCallback(PayUrlFlowListener owner, long startTime, String channelName,
                   ChannelInfo channel, PayFragment.PayResultListener resultListener) {
        this.owner = owner;
        this.startTime = startTime;
        this.channelName = channelName;
        this.channel = channel;
        this.resultListener = resultListener;
    }

    @Override
    public void onSuccess(String s) {
        if (!PayWindowManager.isSessionActive(owner.windowManager, owner.sessionId)) {
            return;
        }
        // cost is measured from the start of this order request in startPay, not from showPayList;
        // jsonLength is 0 for a null body.
        Logger.info("PayPerf", "payment.pay_url.success cost="
                + (SystemClock.elapsedRealtime() - startTime) + "ms, channel="
                + channelName + ", jsonLength=" + (s == null ? 0 : s.length()));
        PayWindowManager.handlePayUrlResponseFrom(owner.windowManager, channel, owner.paymentInfo, s, resultListener);
    }

    @Override
    public void onFail(int i, String s) {
        if (!PayWindowManager.isSessionActive(owner.windowManager, owner.sessionId)) {
            return;
        }
        Logger.info("PayPerf", "payment.pay_url.fail cost="
                + (SystemClock.elapsedRealtime() - startTime) + "ms, channel="
                + channelName + ", code=" + i + ", msg=" + s);
        resultListener.onPayResult(false, s);
    }
}
