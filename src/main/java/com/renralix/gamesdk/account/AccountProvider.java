/*
 * Contract for a login channel: init prepares it, then login and logout report their results
 * through callbacks.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;

import app.res2.Callback;

import model.UserInfo;

public interface AccountProvider {
    void init(Activity activity, Callback<Void> callback);
    void login(Activity activity, Callback<UserInfo> callback);
    void logout(Activity activity, Callback<Void> callback);
}
