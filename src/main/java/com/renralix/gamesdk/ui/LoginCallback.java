/*
 * Receives the result of the quick phone login started from PhoneLoginFragment. A user goes back
 * to the fragment's onThirdPartyInfoReceived. A failure becomes one toast, and only while the
 * activity is alive: the mapped error-code resource comes first, then a network-unavailable
 * message, then the server message.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.renralix.gamesdk.net.AccountApi;

import app.cps.NetworkMonitor;
import app.cps.ToastUtils;

import app.res2.Callback;
import app.res2.StringRes;

import model.UserInfo;

class LoginCallback implements Callback<UserInfo> {
    final PhoneLoginFragment fragment;
    final Activity activity;

    LoginCallback(PhoneLoginFragment fragment, Activity activity) {
      this.fragment = fragment;
      this.activity = activity;
    }

    @Override
    public void onSuccess(UserInfo user) {
      fragment.onThirdPartyInfoReceived(user);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
      Activity activity = this.activity;
      if (activity != null && !activity.isFinishing()) {
        // An empty message with a code below 1 becomes the generic login-failure text, which shows
        // only when neither earlier branch applies.
        if (TextUtils.isEmpty(errorMsg) && errorCode < 1) {
          errorMsg = this.activity.getString(StringRes.renralix_game_sdk_login_fail);
        }
        int resId = AccountApi.errorCodeToResId(errorCode);
        if (resId != -1) {
          ToastUtils.show(this.activity, this.activity.getString(resId));
        } else if (!NetworkMonitor.isNetworkAvailable()) {
          ToastUtils.show(this.activity, this.activity.getString(StringRes.renralix_game_sdk_net_net_conn));
        } else {
          ToastUtils.show(this.activity, errorMsg);
        }
      }
    }
  }
