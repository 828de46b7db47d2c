/*
 * Presents the username/password login form and submits it. createContent() inflates the layout,
 * stores the root in rootView, wires the login button, the password eye toggle and the title close
 * button, and attaches one InputWatcher to both text fields. A login click runs validateInput()
 * and shows the first error as a toast. The agreement layout may then take over, and otherwise
 * submitLogin() calls AccountApi.passwordLogin. On success the window manager's
 * loginByType("account") finishes the flow, and the progress indicator stays up until that second
 * step reports back.
 */
package com.renralix.gamesdk.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.net.AccountApi;
import com.selteto.common.style.StyleTitle;

import http.ResponseCallback;
import device.DeviceUtil;
import app.res2.Callback;
import app.res2.DrawableIds;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;
import app.cps.CrashReporter;
import app.cps.UrlEncoder;

public class AccountLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Content view saved by createContent(). validateInput() reads the text fields through it, so
     * validation only works once the content has been created.
     */
    private View rootView;

    private void onCloseClicked(View view) {
        closeWindow();
    }

    /**
     * Static accessor that lets the inner InputWatcher reach the private validateInput().
     */
    static int validateForm(AccountLoginFragment fragment) {
        return fragment.validateInput();
    }

    /**
     * Checks run in a fixed order and return the string resource of the first failure, or -1 when
     * all pass. Lengths are inclusive: 3 to 20 characters for the username and 6 to 30 for the
     * password. For example, "ab" fails on username length before the password is read, and "abc"
     * with "12345" returns the password length error.
     */
    private int validateInput() {
        String username = ((EditText) this.rootView.findViewById(ViewIds.game_sdk_login_user_name)).getText().toString();
        if (TextUtils.isEmpty(username)) {
            return StringRes.renralix_game_sdk_input_user_name;
        }
        if (username.length() < 3 || username.length() > 20) {
            return StringRes.renralix_game_sdk_username_error;
        }
        String password = ((EditText) this.rootView.findViewById(ViewIds.game_sdk_login_password)).getText().toString();
        if (TextUtils.isEmpty(password)) {
            return StringRes.renralix_game_sdk_input_password;
        }
        if (password.length() < 6 || password.length() > 30) {
            return StringRes.renralix_game_sdk_password_error;
        }
        return -1;
    }

    /**
     * Does no validation itself, because onClick() validates before calling it directly or handing
     * it to the agreement layout. Fields are read through getView(), and the progress indicator
     * shown here is hidden in every terminal callback.
     */
    public void submitLogin() {
        final String username = ((EditText) getView().findViewById(ViewIds.game_sdk_login_user_name)).getText().toString();
        String password = ((EditText) getView().findViewById(ViewIds.game_sdk_login_password)).getText().toString();
        setProgressVisible(true);
        // Only the password is URL-encoded before the request; the username is sent exactly as
        // typed.
        AccountApi.passwordLogin(username, UrlEncoder.encode(password), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                GameSDKImpl.trackEvent("renralix_account_login_success", null);
                // Stores the password login type in preferences before the account login step
                // starts.
                PrefsStore.putString("login_type", "Password");
                AccountLoginFragment.this.getWindowManager().loginByType("account", new Callback<Void>() {
                    @Override
                    public void onFailure(int code, String msg) {
                        AccountLoginFragment.this.setProgressVisible(false);
                        // The generic login-failure text replaces the error only when no message
                        // arrived and the code is below 1. Code 0 with an empty message shows the
                        // generic text, while code 1005 with an empty message keeps the empty
                        // message.
                        if (TextUtils.isEmpty(msg) && code < 1) {
                            msg = AccountLoginFragment.this.getString(StringRes.renralix_game_sdk_login_fail);
                        }
                        AccountLoginFragment.this.showRequestError(code, msg);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        AccountLoginFragment.this.setProgressVisible(false);
                    }
                });
            }

            @Override
            public void onFail(int code, String msg) {
                // Reports the failure message under the tag bambooLoginError before the UI is
                // updated.
                CrashReporter.reportClientError("bambooLoginError", msg);
                AccountLoginFragment.this.setProgressVisible(false);
                // Uses the same fallback rule as the loginByType failure path above.
                if (TextUtils.isEmpty(msg) && code < 1) {
                    msg = AccountLoginFragment.this.getString(StringRes.renralix_game_sdk_login_fail);
                }
                AccountLoginFragment.this.showRequestError(code, msg);
            }
        });
    }

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.renralix_game_sdk_account_login, container);
        view.findViewById(ViewIds.game_sdk_login_root).setBackgroundResource(DeviceUtil.getBackgroundResource());
        view.findViewById(ViewIds.game_sdk_login_login).setOnClickListener(this);
        view.findViewById(ViewIds.renralix_game_sdk_eye).setOnClickListener(this);
        // The TRUE tag is the starting state that onClick() reads to decide which way the eye
        // toggle switches.
        view.findViewById(ViewIds.renralix_game_sdk_eye_iv).setTag(Boolean.TRUE);
        ((StyleTitle) view.findViewById(ViewIds.renralix_game_sdk_login_title)).setCloseClickListener(v -> onCloseClicked(v));
        this.rootView = view;
        // One watcher serves both fields, so editing either field reruns validation.
        InputWatcher watcher = new InputWatcher();
        EditText usernameInput = (EditText) view.findViewById(ViewIds.game_sdk_login_user_name);
        EditText passwordInput = (EditText) view.findViewById(ViewIds.game_sdk_login_password);
        usernameInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.game_sdk_login_login) {
            int error = validateInput();
            if (error != -1) {
                showToastResource(error);
                return;
            }
            AgreementLayout agreement = (AgreementLayout) this.rootView.findViewById(ViewIds.game_sdk_account_login_agree);
            // When confirmAgreement returns true, it has taken over and holds submitLogin as the
            // action to run later. When it returns false, the login is submitted at once.
            if (agreement.confirmAgreement(this::submitLogin)) {
                return;
            }
            submitLogin();
        } else if (v.getId() == ViewIds.renralix_game_sdk_eye) {
            ImageView eyeIcon = (ImageView) getView().findViewById(ViewIds.renralix_game_sdk_eye_iv);
            EditText passwordInput = (EditText) getView().findViewById(ViewIds.game_sdk_login_password);
            // With the TRUE tag, the field switches to the open-eye icon and input type 144 and
            // stores FALSE. Otherwise the close-eye icon and input type 129 are restored along
            // with TRUE.
            if ((Boolean) eyeIcon.getTag()) {
                eyeIcon.setImageResource(DrawableIds.renralix_game_sdk_eye_open);
                passwordInput.setInputType(144);
                eyeIcon.setTag(Boolean.FALSE);
                return;
            }
            eyeIcon.setImageResource(DrawableIds.renralix_game_sdk_eye_close);
            passwordInput.setInputType(129);
            eyeIcon.setTag(Boolean.TRUE);
        }
    }

    @Override
    protected boolean shouldCloseOnFailure() {
        // Returns true unconditionally for BaseFragment's close-on-failure hook.
        return true;
    }

    /**
     * TextWatcher whose only active callback is onTextChanged, which reruns the full validation on
     * each change. The before and after callbacks are empty.
     */
    class InputWatcher implements TextWatcher {
        InputWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AccountLoginFragment.validateForm(AccountLoginFragment.this);
        }
    }
}
