/*
 * Lets the signed-in player bind a phone number. A code request sends the number to
 * AccountApi.bindCode; once it succeeds, a one-second Timer disables the request button and counts
 * down before it can be pressed again. The bind button sends token, number and code to
 * AccountApi.bindMobile; on success it updates the stored and in-memory user, closes the fragment
 * and notifies the PayListener. The countdown field and resendTask are shared between the timer
 * thread and the UI, and each tick is posted to the root view so text changes run on the main
 * thread. onContentDestroyed cancels both, after which no further tick can be scheduled.
 */
package com.renralix.gamesdk.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;

import app.cps.UrlEncoder;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;

import http.ResponseCallback;

import model.BindAccountInfo;
import model.PayResponse;
import model.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

public class BindPhoneFragment extends BaseFragment implements View.OnClickListener {
    private EditText phoneInput;
    /**
     * Optional listener that gets onCancel when the close button is used and onSuccess after a
     * successful bind; it is skipped when null.
     */
    private RenralixSdk.PayListener callback;
    private TimerTask resendTask;
    /**
     * Seconds left before a new code may be requested; reset to 59 whenever a countdown starts or
     * finishes.
     */
    private int countdown = 59;
    /**
     * One timer for the whole fragment; once cancelled it rejects new tasks, so it cannot be
     * reused after the content is destroyed.
     */
    private final Timer resendTimer = new Timer();

    /**
     * Returns the nickname when it is non-empty, otherwise the guest label for guest users,
     * otherwise an empty string; the current user is read without a null check.
     */
    public String getDisplayName() {
        UserInfo userInfo = GameSDKImpl.get().getCurrentUser();
        if (userInfo.getNickname() != null && userInfo.getNickname().length() > 0) {
            return userInfo.getNickname();
        }
        return userInfo.isGuest() ? SdkUtils.getStringById(StringRes.renralix_game_sdk_guest) : "";
    }

    public void setCallback(RenralixSdk.PayListener listener) {
        this.callback = listener;
    }

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.renralix_game_sdk_bind, parent);
        UserInfo user = GameSDKImpl.get().getCurrentUser();

        if (!TextUtils.isEmpty(user.getAvatar())) {
            ((ImageView) root.findViewById(ViewIds.renralix_game_sdk_bind_avatar)).setImageURI(Uri.parse(user.getAvatar()));
        }

        ((TextView) root.findViewById(ViewIds.renralix_game_sdk_name)).setText(getDisplayName());

        if (user.getUserId() != null) {
            // The bind-id string resource is used as a format template, with the user id as its
            // argument.
            String idText = String.format(SdkUtils.getStringById(StringRes.renralix_game_sdk_bind_id), user.getUserId());
            ((TextView) root.findViewById(ViewIds.renralix_game_sdk_uid)).setText(idText);
        }

        root.setOnClickListener(this);
        root.findViewById(ViewIds.renralix_game_sdk_bind_close).setOnClickListener(this);
        root.findViewById(ViewIds.game_sdk_code_get).setOnClickListener(this);
        root.findViewById(ViewIds.game_sdk_bind_btn).setOnClickListener(this);

        phoneInput = (EditText) root.findViewById(ViewIds.game_sdk_bind_phone_num);
        // An account already of type Phone hides the status text and bind button; the phone row is
        // made INVISIBLE rather than GONE, so it keeps its space in the layout.
        if ("Phone".equals(user.getAccountType())) {
            root.findViewById(ViewIds.renralix_game_sdk_bind_status).setVisibility(View.GONE);
            root.findViewById(ViewIds.game_sdk_bind_btn).setVisibility(View.GONE);
            root.findViewById(ViewIds.renralix_game_sdk_bind_phone_ll).setVisibility(View.INVISIBLE);
        }

        return root;
    }

    @Override
    public void onContentDestroyed() {
        if (resendTask != null) {
            resendTask.cancel();
        }
        resendTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.renralix_game_sdk_bind_close) {
            closeFragment();
            if (callback != null) {
                callback.onCancel();
            }
        } else if (id == ViewIds.game_sdk_code_get) {
            // The number must be non-empty and pass UrlEncoder.isPhoneNumber before any request is
            // sent; otherwise only a toast is shown.
            String phone = phoneInput.getText().toString();
            phoneInput.clearFocus();
            if (!TextUtils.isEmpty(phone) && UrlEncoder.isPhoneNumber(phone)) {
                setProgressVisible(true);
                AccountApi.bindCode(phone, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        setProgressVisible(false);
                        // The reply may arrive after the view is gone; without this check
                        // findViewById below would be called on null.
                        if (getView() == null) {
                            return;
                        }
                        // Captured once here, so every later tick updates this same button even
                        // though run() looks the root up again.
                        TextView codeView = (TextView) getView().findViewById(ViewIds.game_sdk_code_get);
                        // Counts down once per second until the code can be requested again.
                        if (resendTask != null) {
                            resendTask.cancel();
                        }
                        // Example: ticks at 1 s through 59 s show 59 down to 1 and keep the button
                        // disabled; the tick at 60 s sees 0, restores the original label, colour
                        // and enabled state, and cancels its own task.
                        countdown = 59;
                        resendTask = new TimerTask() {
                            private void tick(TextView view) {
                                if (countdown <= 0) {
                                    view.setText(StringRes.renralix_game_sdk_get);
                                    view.setTextColor(Color.parseColor("#FF4ED5B2"));
                                    view.setEnabled(true);
                                    countdown = 59;
                                    cancel();
                                } else {
                                    view.setText(String.format(SdkUtils.getStringById(StringRes.renralix_game_sdk_sms_resend), countdown));
                                    view.setTextColor(Color.parseColor("#33000000"));
                                    view.setEnabled(false);
                                    countdown--;
                                }
                            }

                            @Override
                            public void run() {
                                View root = getView();
                                if (root != null) {
                                    // run() executes on the Timer thread, so the view change is
                                    // posted to the UI thread; when the view is gone the tick is
                                    // dropped and the task stays scheduled.
                                    root.post(() -> tick(codeView));
                                }
                            }
                        };
                        try {
                            // First tick after one second, then one every second.
                            resendTimer.schedule(resendTask, 1000L, 1000L);
                        } catch (IllegalStateException e) {
                            // The timer is cancelled once the content is destroyed.
                        }
                    }

                    @Override
                    public void onFail(int code, String message) {
                        setProgressVisible(false);
                        // An empty message with a code below 1 is replaced by the generic login
                        // failure string before showRequestError; any other pair is shown as
                        // received.
                        if (TextUtils.isEmpty(message) && code < 1) {
                            message = getString(StringRes.renralix_game_sdk_login_fail);
                        }
                        showRequestError(code, message);
                    }
                });
            } else {
                showToastResource(StringRes.renralix_game_sdk_phone_num_error);
            }
        } else if (id == ViewIds.game_sdk_bind_btn) {
            String phone = phoneInput.getText().toString();
            // Looked up on each click from the current view hierarchy instead of being kept in a
            // field.
            EditText codeInput = getView().findViewById(ViewIds.game_sdk_phone_reg_verification);
            String code = codeInput.getText().toString();
            // Unlike the code request, this branch has no separate emptiness test and relies on
            // isPhoneNumber alone.
            if (!UrlEncoder.isPhoneNumber(phone)) {
                showToastResource(StringRes.renralix_game_sdk_phone_num_error);
            } else if (code.length() >= 4 && code.length() <= 8) {
                AccountApi.bindMobile(GameSDKImpl.get().getCurrentUser().getToken(), phone, code, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        setProgressVisible(false);
                        // The number is saved under "phone_number" in PrefsStore and then copied
                        // onto the current user.
                        PrefsStore.putString("phone_number", phone);
                        UserInfo user = GameSDKImpl.get().getCurrentUser();
                        if (user != null) {
                            user.setPhone(phone);
                        }
                        if (user != null) {
                            // Replaces any existing bind list with one Phone entry built from the
                            // user's id parsed as an int, account name and creation time.
                            user.setBindAccounts(new BindAccountInfo[]{new BindAccountInfo(Integer.parseInt(user.getUserId()), user.getAccountName(), "Phone", user.getCreateTime())});
                        }
                        closeFragment();
                        if (callback != null) {
                            // The listener receives the current user together with an empty
                            // PayResponse.
                            callback.onSuccess(GameSDKImpl.get().getCurrentUser(), new PayResponse());
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String message) {
                        setProgressVisible(false);
                        if (TextUtils.isEmpty(message) && errorCode < 1) {
                            message = getString(StringRes.renralix_game_sdk_login_fail);
                        }
                        showRequestError(errorCode, message);
                    }
                });
            } else {
                showToastResource(StringRes.renralix_game_sdk_email_code_error);
            }
        }
    }
}
