/*
 * Lists locally stored recent accounts in a PhoneSpinner and logs in with the selected one's
 * stored token. The accounts list, adapter and selectedIndex are shared: spinner selection sets
 * selectedIndex, and deletion through ConfirmDeleteDialog or removal after a failed or mismatched
 * login drops entries from PrefsStore and the list before the adapter is refreshed. A token login
 * is checked with AccountApi.validateLogin and compared with the stored record. A match is saved,
 * refreshed into the record and finished with loginByType("token"); a mismatch removes the
 * account. When the last account goes, the phone quick register screen opens.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.AccountMatcher;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.RealNameUtils;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import com.selteto.common.style.StyleTitle;

import app.account.AppConfig;
import app.cps.CrashReporter;
import app.res2.LayoutRes;
import app.res2.ViewIds;
import app.res2.Callback;
import app.res2.StringRes;

import dialogs.ViewScaleHelper;

import http.ResponseCallback;

import device.DeviceUtil;

import log.Logger;

import model.AccountRecord;
import model.UserInfo;

import java.util.ArrayList;

public class RecentAccountFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private PhoneSpinner spinner;
    private ArrayList<AccountRecord> accounts = new ArrayList<>();
    private PhoneSpinnerAdapter adapter;
    /**
     * Index of the last selected spinner item; 0 until a selection event arrives, and
     * bounds-checked before use.
     */
    private int selectedIndex;

    @Override
    protected boolean shouldCloseOnFailure() {
        return true;
    }

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Landscape and portrait use different layouts. Only portrait gets the device background
        // and a StyleTitle close; landscape closes through iv_close, handled in onClick.
        View root = DeviceUtil.isLandscape()
                ? inflater.inflate(LayoutRes.renralix_game_sdk_recent_lm, parent)
                : inflater.inflate(LayoutRes.renralix_game_sdk_recent, parent);
        rootView = root.findViewById(ViewIds.game_sdk_recent_root);
        if (!DeviceUtil.isLandscape()) {
            rootView.setBackgroundResource(DeviceUtil.getBackgroundRes());
        }
        if (DeviceUtil.isLandscape()) {
            ImageView iv = rootView.findViewById(ViewIds.iv_close);
            iv.setOnClickListener(this);
        } else {
            StyleTitle titleView = rootView.findViewById(ViewIds.game_sdk_recent_title);
            titleView.setCloseClickListener(v -> onCloseClicked(v));
        }
        spinner = rootView.findViewById(ViewIds.game_sdk_recent_spinner);
        rootView.findViewById(ViewIds.game_sdk_recent_enter_login).setOnClickListener(this);
        rootView.findViewById(ViewIds.renralix_sdk_recent_login_other).setOnClickListener(this);
        setupSpinner();
        ViewScaleHelper.attachScaled(getActivity(), rootView, DeviceUtil.isLandscape());
        return root;
    }

    private void setupSpinner() {
        // Loading failures are logged and leave accounts as it was; the selection listener below
        // is attached either way.
        try {
            accounts = PrefsStore.getRecentAccounts();
            PhoneSpinner phoneSpinner = rootView.findViewById(ViewIds.game_sdk_recent_spinner);
            adapter = new PhoneSpinnerAdapter(spinner, accounts);
            phoneSpinner.setPhoneAdapter(adapter);
            // The adapter's per-row delete callback opens the confirmation dialog for that
            // position.
            adapter.setListener(pos -> showDeleteConfirm(phoneSpinner, pos));
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void showDeleteConfirm(PhoneSpinner phoneSpinner, int pos) {
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(getContext());
        // The position is captured now and used when confirm is pressed.
        dialog.confirmListener = () -> deleteRecentAt(pos, phoneSpinner);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.renralix_sdk_recent_login_other) {
            closeFragment();
            GameSDKImpl.get().getAccount().showGameWindow();
        } else if (v.getId() == ViewIds.game_sdk_recent_enter_login) {
            loginWithRecentAccount();
        } else if (v.getId() == ViewIds.iv_close) {
            closeWindow();
        }
    }

    private void loginWithRecentAccount() {
        // Example: with two accounts and selectedIndex 2 nothing happens; an empty list also
        // returns before any request.
        if (accounts.isEmpty() || selectedIndex < 0 || selectedIndex >= accounts.size()) {
            return;
        }
        AccountRecord selectedAccount = accounts.get(selectedIndex);
        // Token and login type are read before the async request, so the callbacks use these
        // values even if the list changes meanwhile.
        String token = selectedAccount.getToken();
        String loginType = selectedAccount.getLoginType();
        GameWindowManager.showGuideOnMainThread();
        AccountApi.validateLogin(token, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                UserInfo userInfo = SdkUtils.parseUserInfo(response);
                // A reply that identifies a different account than the stored record is treated as
                // stale: the record is removed and a fixed message is shown instead of logging in.
                if (!AccountMatcher.matchesAccount(selectedAccount, userInfo)) {
                    Logger.warn("RecentAccountFragment", "Token login identity mismatch. Remove the selected recent account.");
                    GameWindowManager.dismissGuideAsync();
                    showToastMessage("账号信息已变更，请重新登录");
                    removeAccountCallback(RecentAccountFragment.this, selectedAccount);
                    return;
                }

                userInfo.setLoginType(loginType);
                // The reply's token is used when present; the stored token is kept only when the
                // reply has none.
                if (userInfo.getToken() == null || userInfo.getToken().isEmpty()) {
                    userInfo.setToken(token);
                }
                RealNameUtils.applyRealAuthFromJson(userInfo, response);
                GameSDKImpl.get().setUserInfo(userInfo);

                // Persistence failures are only reported; the flow still continues to loginByType.
                try {
                    PrefsStore.putString("user_info", response);
                    RealNameUtils.restoreRealNameState();
                    PrefsStore.putString("login_type", loginType);
                    // Refreshes the record with the fresh fields before addRecent stores it again.
                    applyUserInfo(RecentAccountFragment.this, selectedAccount, userInfo);
                    PrefsStore.addRecent(selectedAccount);
                } catch (Exception e) {
                    CrashReporter.reportClientError("loginWithTokenSaveFail", e.getMessage());
                }

                GameSDKImpl.get().getGameWindowManager().loginByType("token", new Callback<Void>() {
                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        GameWindowManager.dismissGuideAsync();
                        // An empty error falls back to a fixed real-name message.
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = "实名认证失败";
                        }
                        showToastMessage(errorMessage);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        GameWindowManager.dismissGuideAsync();
                    }
                });
            }

            @Override
            public void onFail(int code, String message) {
                // Code 4002 swaps in the network connection string and returns without touching
                // the account; code 100001 removes the account; any other code only shows the
                // message.
                if (code == 4002) {
                    message = getString(StringRes.renralix_game_sdk_net_net_conn);
                } else if (message == null || message.isEmpty()) {
                    message = "登录失败";
                }
                showToastMessage(message);
                GameWindowManager.dismissGuideAsync();
                if (code == 4002) {
                    return;
                }
                if (code == 100001) {
                    removeAccountCallback(RecentAccountFragment.this, selectedAccount);
                }
            }
        });
    }

    static void removeAccountCallback(RecentAccountFragment fragment, AccountRecord account) {
        fragment.removeRecentAccount(account);
    }

    // Removes the stored account at the given position and refreshes the list.
    private void deleteRecentAt(int pos, PhoneSpinner phoneSpinner) {
        try {
            // Removal from storage comes first; if it throws, the error is reported and the
            // in-memory entry is still removed by index.
            PrefsStore.removeRecent(accounts.get(pos));
        } catch (Exception e) {
            CrashReporter.reportClientError("deleteLoginHistoryFail", e.getMessage());
        }
        accounts.remove(pos);
        if (accounts.isEmpty()) {
            GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
        }
        adapter.setItems(accounts);
        // Posted so the reopen runs after the adapter update has been applied.
        phoneSpinner.post(() -> performSpinnerClick(phoneSpinner));
    }

    private void onCloseClicked(View view) {
        closeWindow();
    }

    /**
     * Reopens the dropdown after a deletion, so the remaining accounts are listed again; a spinner
     * that is no longer on screen (the last entry went) is left alone.
     */
    private static void performSpinnerClick(PhoneSpinner phoneSpinner) {
        if (phoneSpinner.isShown()) {
            phoneSpinner.performClick();
        }
    }

    private void removeRecentAccount(AccountRecord accountRecord) {
        // Clears both the saved and the in-memory current user before dropping the record.
        PrefsStore.clearUserInfo();
        GameSDKImpl.get().setUserInfo(null);
        try {
            PrefsStore.removeRecent(accountRecord);
        } catch (Exception e) {
            CrashReporter.reportClientError("deleteLoginHistoryFail", e.getMessage());
        }
        // Removes by equality with the record, not by selectedIndex.
        accounts.remove(accountRecord);
        if (accounts.isEmpty()) {
            GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
        }
        adapter.setItems(accounts);
        // The login-expired dialog is shown after the list update, even when the quick register
        // screen was just opened for an empty list.
        GameSDKImpl.get().getGameWindowManager().showLoginExpiredDialog(view -> navigateAfterRemove(view));
    }

    private static void navigateAfterRemove(View dialogView) {
        // Builds configured for guest login return to the guest screen; all others go to phone
        // quick registration.
        if (AppConfig.getInstance().isGuestLogin()) {
            GameSDKImpl.get().getGameWindowManager().showGuestLogin();
        } else {
            GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
        }
    }

    /**
     * Copies only non-empty fields from the server user into the record, so empty values never
     * overwrite stored ones; for example, an empty nickname in the reply keeps the old nickname.
     * Phone is copied only for records whose login type is a phone type.
     */
    private void copyUserInfo(AccountRecord accountRecord, UserInfo userInfo) {
        if (userInfo.getUserId() != null && !userInfo.getUserId().isEmpty()) {
            accountRecord.setUserId(userInfo.getUserId());
        }
        if (userInfo.getToken() != null && !userInfo.getToken().isEmpty()) {
            accountRecord.setToken(userInfo.getToken());
        }
        if (userInfo.getNickname() != null && !userInfo.getNickname().isEmpty()) {
            accountRecord.setNickname(userInfo.getNickname());
        }
        if (AccountMatcher.isPhoneType(accountRecord.getLoginType()) && userInfo.getPhone() != null && !userInfo.getPhone().isEmpty()) {
            accountRecord.setPhone(userInfo.getPhone());
        }
    }

    /**
     * Static entry point used by the anonymous callback in loginWithRecentAccount.
     */
    static void applyUserInfo(RecentAccountFragment fragment, AccountRecord accountRecord, UserInfo userInfo) {
        fragment.copyUserInfo(accountRecord, userInfo);
    }
}
