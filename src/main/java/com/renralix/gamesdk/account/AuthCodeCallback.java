/*
 * Handles the result of the real-name check that ChannelLoginCallback starts: failure dismisses
 * the guide and toasts the message or a default text, and success closes the auth page if it is
 * still open, then dismisses the guide.
 */
package com.renralix.gamesdk.account;

import com.renralix.gamesdk.ui.GameWindowManager;

import app.res2.Callback;

class AuthCodeCallback implements Callback<Void> {
	final ChannelLoginCallback outer;
	final boolean authPageClosed;
	final GameWindowManager gameWindowManager;

	AuthCodeCallback(ChannelLoginCallback outer, boolean authPageClosed, GameWindowManager gameWindowManager) {
		this.outer = outer;
		this.authPageClosed = authPageClosed;
		this.gameWindowManager = gameWindowManager;
	}

	@Override
	public void onFailure(int code, String msg) {
		GameWindowManager.dismissGuideAsync();
		if (msg != null && msg.length() > 0) {
			gameWindowManager.showToastMessage(msg);
		} else {
			gameWindowManager.showToastMessage("登录失败");
		}
	}

	@Override
	public void onSuccess(Void unused) {
		// ChannelLoginCallback passes true here only for the Taptap type, because that page was
		// already closed before the check ran.
		if (!authPageClosed) {
			outer.owner.finishAuthPage(true);
		}
		GameWindowManager.dismissGuideAsync();
	}
}
