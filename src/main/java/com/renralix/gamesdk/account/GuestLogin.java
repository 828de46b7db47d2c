/*
 * Logs a player in as a visitor through AccountApi.visitorLogin. The reply is parsed into a
 * UserInfo and marked as Guest. It is then made the SDK's current user and recorded in prefs under
 * login_type, and only after that does the caller receive it.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;

import app.res2.Callback;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import http.ResponseCallback;
import model.PayResponse;
import model.UserInfo;

/**
 * Account provider for visitor login. Logout and init hold no state and report success at once.
 */
public class GuestLogin implements AccountProvider {
	@Override public void logout(Activity activity, Callback<Void> callback) { callback.onSuccess(null); }
	@Override public void login(final Activity activity, final Callback<UserInfo> callback) {
		AccountApi.visitorLogin(new ResponseCallback() { @Override public void onSuccess(String responseBody) {
			UserInfo userInfo = SdkUtils.parseUserInfo(responseBody);
			// A fresh PayResponse with only its type set to Guest replaces any pay info the parsed
			// reply carried.
			PayResponse payResponse = new PayResponse(); payResponse.setType("Guest");
			userInfo.setPayInfo(payResponse); userInfo.setLoginType("Guest"); userInfo.setAccountType(userInfo.getAccountType());
			GameSDKImpl.get().setUserInfo(userInfo); PrefsStore.putString("login_type", "Guest");
			// Server failures reach the caller with their code and message unchanged.
			callback.onSuccess(userInfo); } @Override public void onFail(int code, String message) { callback.onFailure(code, message); } });
	}
	@Override public void init(Activity activity, Callback<Void> callback) { callback.onSuccess(null); }
}
