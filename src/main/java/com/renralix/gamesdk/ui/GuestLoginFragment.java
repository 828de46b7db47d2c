/*
 * Guest login screen. Tapping the visitor button first goes through the agreement check, then asks
 * AccountApi.visitorLogin for a guest account. On success the parsed user is marked as a Guest
 * login, given its user id as account name, stored in GameSDKImpl and recorded under "login_type",
 * then passed to the window manager's loginByType("guest"). Failures at either step go to
 * showRequestError, with a default message when the server gives none.
 */
package com.renralix.gamesdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import com.selteto.common.style.StyleTitle;

import app.res2.Callback;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;

import http.ResponseCallback;

import device.DeviceUtil;

import model.PayResponse;
import model.UserInfo;

public class GuestLoginFragment extends BaseFragment implements View.OnClickListener {

    View rootView;

    /**
     * Overrides the base class hook to return true, as RecentAccountFragment also does.
     */
    @Override
    protected boolean shouldCloseOnFailure() {
        return true;
    }

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.renralix_game_sdk_guest_login, parent);
        rootView.findViewById(ViewIds.game_sdk_guest_root).setBackgroundResource(DeviceUtil.getBackgroundRes());
        rootView.findViewById(ViewIds.game_sdk_guest_visitor).setOnClickListener(this);
        StyleTitle titleView = rootView.findViewById(ViewIds.game_sdk_guest_title);
        titleView.setCloseClickListener(v -> onCloseClicked(v));
        return rootView;
    }

    private void onCloseClicked(View view) {
        closeWindow();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.game_sdk_guest_visitor) {
            AgreementLayout agreement = rootView.findViewById(ViewIds.game_sdk_agreement);
            // When confirmAgreement returns true the click ends here; the lambda it receives is
            // the other route to requestGuestAccount, and that route skips the submit event below.
            if (agreement.confirmAgreement(() -> requestGuestAccount())) {
                return;
            }
            GameSDKImpl.trackEvent("renralix_account_guest_submit", null);
            requestGuestAccount();
        }
    }

    public void requestGuestAccount() {
        setProgressVisible(true);
        AccountApi.visitorLogin(new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);
                // The login type is set both on a new PayResponse attached to the user and on the
                // user itself.
                UserInfo userInfo = SdkUtils.parseUserInfo(response);
                PayResponse token = new PayResponse();
                token.setLoginType("Guest");
                userInfo.setPayResponse(token);
                userInfo.setLoginType("Guest");
                // Guests get their user id as account name.
                userInfo.setAccountName(userInfo.getUserId());
                GameSDKImpl.get().setUserInfo(userInfo);
                PrefsStore.putString("login_type", "Guest");
                // This runs inside the anonymous callback, so the static helper forwards to the
                // private submitLogin on this fragment.
                submitLoginStatic(GuestLoginFragment.this, "guest");
            }

            @Override
            public void onFail(int code, String message) {
                setProgressVisible(false);
                // Unlike the other screens, the default here is the email send error string.
                if (TextUtils.isEmpty(message) && code < 1) {
                    message = getString(StringRes.renralix_game_sdk_email_send_error);
                }
                showRequestError(code, message);
            }
        });
    }

    static void submitLoginStatic(GuestLoginFragment fragment, String loginType) {
        fragment.submitLogin(loginType);
    }

    private void submitLogin(String loginType) {
        getWindowManager().loginByType(loginType, new Callback<Void>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                setProgressVisible(false);
                if (TextUtils.isEmpty(errorMessage) && errorCode < 1) {
                    errorMessage = getString(StringRes.renralix_game_sdk_login_fail);
                }
                showRequestError(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void result) {
                // Progress was already hidden before this request; both outcomes hide it again.
                setProgressVisible(false);
            }
        });
    }
}
