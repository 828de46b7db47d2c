/*
 * Saves and restores an Oauth2AccessToken in the private preferences file "com_weibo_sdk_android",
 * under the same keys that fromBundle reads.
 */
package sdk.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class WeiboTokenStore {

	public static void saveToken(Context context, Oauth2AccessToken token) {
		// A token with an empty access token is never saved, so whatever was stored earlier stays
		// in place.
		if (context != null && token != null && !TextUtils.isEmpty(token.getAccessToken())) {
			SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE).edit();
			editor.putString("uid", token.getUid());
			editor.putString("userName", token.getUserName());
			editor.putString("access_token", token.getAccessToken());
			editor.putString("refresh_token", token.getRefreshToken());
			editor.putLong("expires_in", token.getExpiresIn());
			// apply writes asynchronously, so a loadToken call made right after still reads the
			// updated values from the in-memory preferences.
			editor.apply();
		}
	}

	public static Oauth2AccessToken loadToken(Context context) {
		if (context == null) {
			return null;
		}

		// Returns a token even when nothing was saved: the strings come back as "" and the expiry
		// as 0, so callers must check the access token rather than test for null.
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE);

		token.setUid(pref.getString("uid", ""));
		token.setUserName(pref.getString("userName", ""));
		token.setAccessToken(pref.getString("access_token", ""));
		token.setRefreshToken(pref.getString("refresh_token", ""));
		token.setExpiresIn(pref.getLong("expires_in", 0));
		return token;
	}
}
