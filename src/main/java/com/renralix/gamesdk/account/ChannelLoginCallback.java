/*
 * Handles the result of a login through another account type chosen on the phone-quick page.
 * Failure dismisses the guide and toasts a message. Success starts a real-name check through
 * GameWindowManager.loginByType, answered by AuthCodeCallback. For the Taptap type it first closes
 * the auth page and defers the check until the page is gone.
 */
package com.renralix.gamesdk.account;

import com.renralix.gamesdk.ui.GameWindowManager;

import app.res2.Callback;

import model.UserInfo;

class ChannelLoginCallback implements Callback<UserInfo> {
	final PhoneQuickAccount owner;
	final String loginType;
	final GameWindowManager gameWindowManager;

	ChannelLoginCallback(PhoneQuickAccount owner, String loginType, GameWindowManager gameWindowManager) {
		this.owner = owner;
		this.loginType = loginType;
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
	public void onSuccess(UserInfo userInfo) {
		boolean isTaptap = "Taptap".equals(loginType);
		// Taptap 登录先关闭授权页，再进行实名校验
		Runnable checkRealName = () -> requestRealNameCheck(gameWindowManager, loginType, isTaptap);
		if (isTaptap) {
			// Set before closing so that the page's destroy handler in PhoneQuickAccount skips its
			// logout.
			owner.authFinished = true;
			owner.runAfterAuthClosed(checkRealName);
		} else {
			checkRealName.run();
		}
	}

	private void requestRealNameCheck(GameWindowManager gameWindowManager, String type, boolean isTaptap) {
		gameWindowManager.loginByType(type, new AuthCodeCallback(this, isTaptap, gameWindowManager));
	}
}
