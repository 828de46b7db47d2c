/*
 * Holds an OAuth2 token read from a Bundle, with plain getters and setters. fromBundle turns
 * expires_in from a seconds string into milliseconds.
 */
package sdk.weibo;

import android.os.Bundle;

import log.Logger;

public class Oauth2AccessToken {

	private String accessToken;
	private long expiresIn;
	private String refreshToken;
	private String userName;
	private String uid;

	/**
	 * A null bundle gives null. A missing or non-numeric expires_in is only logged and leaves
	 * expiresIn at 0; for example, "7200" becomes 7200000. Missing string keys leave the matching
	 * fields null.
	 */
	public static Oauth2AccessToken fromBundle(Bundle map) {
		if (map == null) {
			return null;
		}

		try {
			Oauth2AccessToken token = new Oauth2AccessToken();
			token.setUid(map.getString("uid"));
			token.setUserName(map.getString("userName"));
			token.setAccessToken(map.getString("access_token"));
			token.setRefreshToken(map.getString("refresh_token"));
			String expiresInStr = map.getString("expires_in");
			try {
				long expires = Long.parseLong(expiresInStr) * 1000;
				token.setExpiresIn(expires);
			} catch (Exception e) {
				Logger.warn("Oauth2AccessToken expires parse error: ", e.getMessage());
			}
			return token;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public long getExpiresIn() {
		return this.expiresIn;
	}

	public String getRefreshToken() {
		return this.refreshToken;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getUid() {
		return this.uid;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setExpiresIn(long expiresInSecond) {
		// Stores the value exactly as given; fromBundle passes milliseconds.
		this.expiresIn = expiresInSecond;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
