/*
 * Routes an authorization result Intent to the listener registered under request code 11101 in
 * UIListenerManager. The Intent's result code picks the branch. A successful result is accepted
 * only after checkAuthJsonDataValid approves the JSON inside its bundle, and then it is repackaged
 * as a login action for handleDataToListener. Every failure the listener can be told about,
 * including a null Intent, missing or invalid data and an unknown code, is reported through
 * onError with code -6.
 */
package auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.common.UIListenerManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import log.Logger;

import org.json.JSONObject;

/**
 * Each call ends in one of: a log line only, a listener error or cancel, or the result bundle
 * handed to UIListenerManager.handleDataToListener with the listener.
 */
public class AuthActionHandler implements AuthCallback {

	@Override
	public void handleAction(Intent intent, Bundle extras) {
		IUiListener listener = UIListenerManager.getInstance().getListnerWithRequestCode(11101);
		if (listener == null) {
			Logger.error("AuthActionHandler", "handleActionAuth listener is null");
			return;
		} else if (intent == null) {
			Logger.error("AuthActionHandler", "handleActionAuth intent null");
			listener.onError(new UiError(-6, "无法解析回调数据：intent数据为空", "无法解析回调数据：intent数据为空"));
			return;
		}

		// Integer.MIN_VALUE marks a missing extra. It differs from RESULT_OK (-1) and
		// RESULT_CANCELED (0), so an Intent without a code reaches the default branch as an error
		// instead of being read as a cancel.
		int resultCode = intent.getIntExtra("key_auth_result_code", Integer.MIN_VALUE);
		Logger.info("AuthActionHandler", "handleActionAuth resultCode: " + resultCode);
		switch (resultCode) {
			case Activity.RESULT_OK:
				Bundle bundle = intent.getBundleExtra("key_auth_result_data");
				if (bundle == null) {
					Logger.error("AuthActionHandler", "handleActionAuth resultOk but data is null");
					listener.onError(new UiError(-6, "无法解析回调数据：data为空", "无法解析回调数据：data为空"));
				} else if (!checkAuthJsonDataValid(bundle)) {
					Logger.error("AuthActionHandler", "handleActionAuth resultOk but data is invalid");
					listener.onError(new UiError(-6, "无法解析回调数据：data解析异常", "无法解析回调数据：data解析异常"));
				} else {
					// A fresh Intent is built so the listener sees only key_action plus the
					// entries copied from the result bundle. Because putExtras runs second, a
					// key_action entry inside the bundle would replace "action_login".
					Intent newIntent = new Intent();
					newIntent.putExtra("key_action", "action_login");
					newIntent.putExtras(bundle);
					UIListenerManager.getInstance().handleDataToListener(newIntent, listener);
				}
				break;
			case Activity.RESULT_CANCELED:
				listener.onCancel();
				break;
			default:
				listener.onError(new UiError(-6, "无法解析回调数据：resultCode=" + resultCode, "无法解析回调数据：resultCode=" + resultCode));
				break;
		}
	}

	/**
	 * Accepts the bundle when the JSON under key_response has a non-empty openid and access_token,
	 * or else a non-empty proxy_code with a non-zero proxy_expires_in. optString gives "" and
	 * optLong gives 0 for missing keys, so {"proxy_code":"x"} fails. An empty or missing response
	 * returns false without logging, and malformed JSON is caught, logged and also gives false.
	 */
	private static boolean checkAuthJsonDataValid(Bundle bundle) {
		try {
			final String response = bundle.getString("key_response");
			if (!TextUtils.isEmpty(response)) {
				final JSONObject jsonObject = new JSONObject(response);
				final String openId = jsonObject.optString("openid");
				final String accessToken = jsonObject.optString("access_token");
				final String proxyCode = jsonObject.optString("proxy_code");
				final long proxyExpiresIn = jsonObject.optLong("proxy_expires_in");
				if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
					Logger.info("AuthActionHandler", "--checkAuthJsonDataValid--openid and token not empty, setResult ACTIVITY_OK");
					return true;
				} else if (!TextUtils.isEmpty(proxyCode) && proxyExpiresIn != 0) {
					Logger.info("AuthActionHandler", "--checkAuthJsonDataValid--proxy_code and proxy_expires_in are valid");
					return true;
				} else {
					Logger.warn("AuthActionHandler", "--checkAuthJsonDataValid--openid or token is empty, setResult ACTIVITY_CANCEL");
					return false;
				}
			}
		} catch (Exception e) {
			Logger.error("AuthActionHandler", "--checkAuthJsonDataValid--parse response failed");
			Logger.errorWithThrowable("AuthActionHandler", "--checkAuthJsonDataValid--parse response exception", e);
		}
		return false;
	}
}
