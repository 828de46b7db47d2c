/*
 * Shows a real-name verification form with a name field and an ID-number field, checks the input
 * locally, and submits it through AccountApi.realNameAuth. createContent wires the click handlers,
 * an ID-field font swap and the back-key listener, and onContentDestroyed removes those
 * registrations. On a server success, the returned age is saved through PrefsStore and copied onto
 * the current user. AntiAddictionManager.startCheck then runs, and the fragment closes only if
 * that check succeeds. Each outcome is reported through GameSDKImpl.trackEvent with a numeric
 * result code, while the close and switch-account buttons call performLogout instead of verifying.
 */
package com.renralix.gamesdk.anti;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.account.BackKeyListener;
import app.account.SdkManager;
import app.cps.CrashReporter;
import app.cps.JsonHelper;
import app.cps.NetworkMonitor;
import app.res2.Callback;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.net.AccountApi;
import com.renralix.gamesdk.ui.BaseFragment;
import dialogs.ViewScaleHelper;
import http.ResponseCallback;
import java.util.regex.Pattern;
import log.Logger;

public class RealNameFragment extends BaseFragment implements View.OnClickListener{
    private EditText nameEdit;
    private EditText idCardEdit;
    private View rootView;
    private BlankTextWatcher textWatcher;

    /**
     * Returns true only for the back key while this fragment is resumed, visible, not being
     * removed and attached to the activity SdkManager reports as current. Any other instance, such
     * as one hidden or sitting in another activity, returns false. It is registered in
     * createContent and unregistered in onContentDestroyed.
     */
    private final BackKeyListener backKeyListener =  new BackKeyListener() {
        @Override
        public boolean onBackKeyDown(int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK &&
                    isResumed() &&
                    isVisible() &&
                    !isRemoving() &&
                    getActivity() != null &&
                    getActivity() == SdkManager.getInstance().getModuleManager().getCurrentActivity();
        }
    };

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sent every time the view is created, so a recreated view reports the window event again.
        GameSDKImpl.trackEvent("bamboo_realname_window", null);
        View root = inflater.inflate(LayoutRes.renralix_game_sdk_real_auth_lm, container);
        root.findViewById(ViewIds.game_sdk_real_auth).setOnClickListener(this);
        root.findViewById(ViewIds.game_sdk_switch_account).setOnClickListener(this);
        root.findViewById(ViewIds.iv_close).setOnClickListener(this);
        rootView = root;
        nameEdit = root.findViewById(ViewIds.game_sdk_account_real_auth_name);
        idCardEdit = root.findViewById(ViewIds.game_sdk_real_auth_ic_card);

        // If the bundled font asset cannot be loaded, the exception skips adding this watcher, so
        // the ID field keeps its default font and size.
        try {
            final Typeface renralixTypeface = Typeface.createFromAsset(root.getContext().getAssets(), "RenralixSdk_Barlow.ttf");
            final Typeface defaultTypeface = idCardEdit.getTypeface();
            idCardEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Empty text shows the default font at 11dip, and any text switches to the bundled
                // font at 14dip. For example, typing the first character enlarges the field and
                // deleting the last one shrinks it back.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (TextUtils.isEmpty(s)) {
                        idCardEdit.setTypeface(defaultTypeface);
                        idCardEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    } else {
                        idCardEdit.setTypeface(renralixTypeface);
                        idCardEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }

        // One instance is added to both fields so that onContentDestroyed can remove the same
        // object from each.
        textWatcher = new BlankTextWatcher();
        nameEdit.addTextChangedListener(textWatcher);
        idCardEdit.addTextChangedListener(textWatcher);

        // Fragment arguments, when present, replace the saved state entirely, so values written by
        // onSaveInstanceState are not read back for a fragment created with arguments.
        Bundle args = getArguments();
        if (args != null) {
            savedInstanceState = args;
        }
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("RealName");
            String idCard = savedInstanceState.getString("IdCard");
            // A key is absent when onSaveInstanceState skipped an empty field, and the field is
            // then left as inflated.
            if (null != name) {
                nameEdit.setText(name);
            }
            if (null != idCard) {
                idCardEdit.setText(idCard);
            }
        }
        SdkManager.getInstance().registerListener(backKeyListener);
        ViewScaleHelper.attach(getActivity(), root.findViewById(ViewIds.game_sdk_real_auth_root));
        return root;
    }

    @Override
    public void onContentDestroyed() {
        SdkManager.getInstance().unregisterListener(backKeyListener);
        nameEdit.removeTextChangedListener(textWatcher);
        idCardEdit.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fields are null-checked because state can be saved before createContent has run.
        // Empty fields are omitted, and the others are stored trimmed under the keys createContent
        // reads back.
        if (null != nameEdit) {
            String real_name = nameEdit.getText().toString();
            if (!TextUtils.isEmpty(real_name)) {
                outState.putString("RealName", real_name.trim());
            }
        }
        if (null != idCardEdit) {
            String id_card = idCardEdit.getText().toString();
            if (!TextUtils.isEmpty(id_card)) {
                outState.putString("IdCard", id_card.trim());
            }
        }
    }

    private void submitRealName() {
        // checkInput returns -1 when the input is acceptable, otherwise the string resource id of
        // the message to toast.
        int retCode = checkInput();
        if (retCode != -1) {
            showToastResource(retCode);
            return;
        }

        String id_card;
        String name = nameEdit.getText().toString();
        // Validation ran on the untrimmed text, and only the values sent are trimmed; for example,
        // " ab " is sent as "ab".
        if (name.length() > 0) { // trim blanks
            name = name.trim();
        }
        String id_card_text = idCardEdit.getText().toString();
        if (id_card_text.length() > 0) { // trim blanks
            id_card = id_card_text.trim();
        } else {
            id_card = id_card_text;
        }
        // The indicator stays visible across both requests and is hidden only in a failure
        // callback or after AntiAddictionManager.startCheck answers.
        setProgressVisible(true);
        AccountApi.realNameAuth(GameSDKImpl.get().getCurrentUser().getToken(), name, id_card, 1, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonResult) {
                JsonHelper json = new JsonHelper(jsonResult);
                // A missing age yields -1, so nothing is stored and the event below reports result
                // 1 because -1 is under 18.
                int age = json.getObject("data").getInt("age", -1);
                if(age > -1) {
                    // A storage failure is reported but does not stop the in-memory user from
                    // being updated below.
                    try {
                        PrefsStore.putInt("user_age", age);
                        PrefsStore.putBoolean("real_auth", true);
                    } catch (Exception e) {
                        CrashReporter.reportClientError("userDetailSaveFail", e.getMessage());
                    }
                    GameSDKImpl.get().getCurrentUser().setAge(age);
                    GameSDKImpl.get().getCurrentUser().setRealAuth(true);
                }
                if (age >= 18) {
                    GameSDKImpl.trackEvent("bamboo_realname_result", new JsonHelper().putInt("result", 0));
                } else {
                    GameSDKImpl.trackEvent("bamboo_realname_result", new JsonHelper().putInt("result", 1));
                }

                // The fragment closes only after this follow-up check succeeds. On failure it
                // stays open with a toast, so the user can submit again.
                AntiAddictionManager.startCheck(new Callback<Void>() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        setProgressVisible(false);
                        if (!NetworkMonitor.isNetworkAvailable()) {
                            showToastResource(StringRes.renralix_game_sdk_net_net_conn);
                        } else if (errorMsg != null && (errorMsg.length() > 0)) {
                            showToastMessage(errorMsg);
                        } else {
                            showToastResource(StringRes.renralix_game_sdk_auth_fail);
                        }
                    }

                    @Override
                    public void onSuccess(Void data) {
                        setProgressVisible(false);
                        GameSDKImpl.get().getCurrentUser().setRealAuth(true);
                        // The toast is skipped once the view is gone, but removeFragments still
                        // runs.
                        if (getView() != null) {
                            showToastResource(StringRes.renralix_game_sdk_auth_success);
                        }
                        removeFragments();
                    }
                });
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                setProgressVisible(false);
                // With no network, the result is tracked as 2, the network toast is shown and the
                // server message is not.
                if (!NetworkMonitor.isNetworkAvailable()) {
                    GameSDKImpl.trackEvent("bamboo_realname_result", new JsonHelper().putInt("result", 2));
                    showToastResource(StringRes.renralix_game_sdk_net_net_conn);
                    return;
                }
                // Codes 4001, 4003 and 4004, or any code above 100 with an empty message, count as
                // result 2, and every other failure counts as 3. The server message is toasted in
                // both cases, even when it is empty.
                if (errorCode == 4001 || errorCode == 4003 || errorCode == 4004 ||
                        (errorCode > 100 && TextUtils.isEmpty(errorMsg))) {
                    GameSDKImpl.trackEvent("bamboo_realname_result", new JsonHelper().putInt("result", 2));
                } else {
                    GameSDKImpl.trackEvent("bamboo_realname_result", new JsonHelper().putInt("result", 3));
                }
                showToastMessage(errorMsg);
            }
        });
    }

    /**
     * Returns -1 when both fields pass, otherwise the resource of the first failing check. Lengths
     * are measured before trimming, so surrounding spaces count toward them.
     */
    private int checkInput() {
        String name = nameEdit.getText().toString();
        String id_card = idCardEdit.getText().toString();
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            return StringRes.renralix_game_sdk_wrong_input_name;
        } else if (TextUtils.isEmpty(id_card) || id_card.length() < 18 || id_card.length() > 19) {
            return StringRes.renralix_game_sdk_input_id_card_1;
        } else {
            // The last character is left out of the pattern match, so it may be any character; for
            // an 18-character entry, only the first 17 are matched.
            String id = id_card.substring(0, id_card.length() - 1);
            if (!Pattern.compile("-?[0-9]+.?[0-9]+").matcher(id).matches()) {
                return StringRes.renralix_game_sdk_input_id_card_2;
            }
            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        // Switch-account and close both call performLogout and then removeFragments. Only
        // switch-account goes on to logoutWithConfirm and loginAsSwitch, in that order.
        if (v.getId() == ViewIds.game_sdk_real_auth) {
            submitRealName();
        } else if (v.getId() == ViewIds.game_sdk_switch_account) {
            GameSDKImpl.get().performLogout(getActivity());
            removeFragments();
            GameSDKImpl.get().logoutWithConfirm(getActivity(), false, false);
            GameSDKImpl.get().loginAsSwitch(getActivity());
        } else if (v.getId() == ViewIds.iv_close) {
            GameSDKImpl.get().performLogout(getActivity());
            removeFragments();
        }
    }

    class BlankTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
