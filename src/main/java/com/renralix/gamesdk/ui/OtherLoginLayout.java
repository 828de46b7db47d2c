/*
 * Shows a row of alternative login entries and starts the chosen login. Which entries appear
 * depends on AppConfig flags, the source channel, the tap-shield flag and the account_type
 * attribute, which names the host screen's own method so that entry is hidden. setupButtons
 * collects the shown entries in order and passes them to setItemWidth, which either centres them
 * at equal widths or lets them scroll. onClick sends guest, code and password entries straight to
 * startLogin, and channel or social entries first pass an agreement check in loginWithAgreement.
 * startLogin opens the matching window, runs the two-stage login in loginWithAccount, or, on a
 * Phone_Quick host, defers the window until the next activity resume through ResumeLogin.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvetia.sdk.OneKeyLoginManager;
import com.zalvetia.sdk.view.OneKeyLoginActivity;
import com.renralix.gamesdk.GameSDKImpl;

import java.util.ArrayList;
import java.util.List;

import device.DeviceUtil;

import app.res2.Callback;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.StyleableRes;
import app.res2.ViewIds;

import app.account.AppConfig;
import app.account.BackKeyListener;
import app.account.SdkManager;

import log.Logger;

import model.UserInfo;

public class OtherLoginLayout extends LinearLayout implements View.OnClickListener {
    
    public interface LoginListener {}

    /**
     * Login type of the host screen, read from the account_type XML attribute and set to "" when
     * absent, so the equals calls in setupButtons and startLogin never run on null.
     */
    private String accountType;
    /**
     * When true, the taptap entry stays hidden even if the channel matches; changing it rebuilds
     * the entries.
     */
    private boolean tapLoginShielded;
    
    private View rootView;

    public void setListener(LoginListener listener) {
    }

    public OtherLoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, StyleableRes.OtherLoginLayout, defStyleAttr, 0);
        // getIndexCount covers only the attributes actually set on this view, so an unset
        // account_type leaves the field null until the default below.
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = typedArray.getIndex(i);
            if (attr == StyleableRes.OtherLoginLayout_account_type) {
                this.accountType = typedArray.getString(attr);
            }
        }
        if (this.accountType == null) {
            this.accountType = "";
        }
        // inflate with a non-null root attaches the layout to this view and returns this view, so
        // rootView is this layout and its getParent() is this view's parent.
        this.rootView = LayoutInflater.from(context).inflate(LayoutRes.renralix_game_sdk_other_login, this);
        // accountType must already be resolved here, because setupButtons uses it to hide the host
        // screen's own entry.
        setupButtons();
        typedArray.recycle();
    }

    public void setTapLoginShielded(boolean tapLoginShielded) {
        // Skips the rebuild when the value is unchanged.
        if (this.tapLoginShielded == tapLoginShielded) {
            return;
        }
        this.tapLoginShielded = tapLoginShielded;
        setupButtons();
    }

    private void setupButtons() {
        // Order of insertion is the on-screen order; each spacer decision below checks whether an
        // earlier entry exists, and setItemWidth sizes exactly these views.
        List<View> visibleViews = new ArrayList<>();
        // Undoes an earlier pass that hid the whole layout because no entry was visible.
        rootView.setVisibility(View.VISIBLE);

        boolean guest = AppConfig.getInstance().isGuestLogin();
        // Guest needs the config flag and a host that is not itself the guest screen.
        guest = guest && !"Guest".equals(this.accountType);
        TextView guestView = (TextView) rootView.findViewById(ViewIds.game_sdk_other_guest);
        guestView.setVisibility(guest ? View.VISIBLE : View.GONE);
        if (guest) {
            visibleViews.add(guestView);
            guestView.setOnClickListener(this);
        }

        // The code entry needs no config flag and is shown on every host except the Phone screen.
        boolean codeLogin = !"Phone".equals(this.accountType);
        TextView codeView = (TextView) rootView.findViewById(ViewIds.game_sdk_other_code);
        View codeSpacer = rootView.findViewById(ViewIds.game_sdk_other_code_empty);
        codeView.setVisibility(codeLogin ? View.VISIBLE : View.GONE);
        // A spacer appears only when some earlier entry is visible, so the row never starts with a
        // gap; with guest hidden, the code spacer is hidden as well.
        codeSpacer.setVisibility(codeLogin && !visibleViews.isEmpty() ? View.VISIBLE : View.GONE);
        if (codeLogin) {
            visibleViews.add(codeView);
            codeView.setOnClickListener(this);
        }

        boolean passwordLogin = AppConfig.getInstance().isPasswordLogin();
        passwordLogin = passwordLogin && !"Password".equals(this.accountType);
        TextView passwordView = (TextView) rootView.findViewById(ViewIds.game_sdk_other_password_login);
        View passwordSpacer = rootView.findViewById(ViewIds.game_sdk_other_password_login_empty);
        passwordSpacer.setVisibility(passwordLogin && !visibleViews.isEmpty() ? View.VISIBLE : View.GONE);
        passwordView.setVisibility(passwordLogin ? View.VISIBLE : View.GONE);
        if (passwordLogin) {
            visibleViews.add(passwordView);
            passwordView.setOnClickListener(this);
        }

        String channel = AppConfig.getInstance().getSourceChannel();

        // Substring match, so any channel name containing "kuaibao" enables this entry.
        boolean kuaibao = channel.contains("kuaibao");
        View kuaibaoView = (LinearLayout) rootView.findViewById(ViewIds.game_sdk_other_kuaibao);
        View kuaibaoSpacer = rootView.findViewById(ViewIds.game_sdk_other_kuaibao_empty);
        kuaibaoView.setVisibility(kuaibao ? View.VISIBLE : View.GONE);
        kuaibaoSpacer.setVisibility(kuaibao && !visibleViews.isEmpty() ? View.VISIBLE : View.GONE);
        if (kuaibao) {
            visibleViews.add(kuaibaoView);
            kuaibaoView.setOnClickListener(this);
        }

        // The same substring rule applies, and the shield flag can also hide the entry.
        boolean tap = channel.contains("taptap") && !tapLoginShielded;
        View tapView = (LinearLayout) rootView.findViewById(ViewIds.game_sdk_other_tap);
        View tapSpacer = rootView.findViewById(ViewIds.game_sdk_other_tap_empty);
        tapView.setVisibility(tap ? View.VISIBLE : View.GONE);
        tapSpacer.setVisibility(tap && !visibleViews.isEmpty() ? View.VISIBLE : View.GONE);
        if (tap) {
            visibleViews.add(tapView);
            tapView.setOnClickListener(this);
        }

        String wxAppId = AppConfig.getInstance().wxAppId;
        boolean wxLogin = AppConfig.getInstance().isWxLogin();
        // The WeChat entry needs both the config flag and a non-empty app id; when both hold, its
        // spacer is shown whether or not an earlier entry is visible.
        if (wxLogin && wxAppId != null && !wxAppId.isEmpty()) {
             rootView.findViewById(ViewIds.game_sdk_other_weixin_empty).setVisibility(View.VISIBLE);
            View view = rootView.findViewById(ViewIds.game_sdk_other_weixin);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            visibleViews.add(view);
        }

        String qqAppId = AppConfig.getInstance().qqAppId;
        boolean qqLogin = AppConfig.getInstance().isQqLogin();
        // Same rule as above: the flag plus a non-empty qqAppId.
        if (qqLogin && !TextUtils.isEmpty(qqAppId)) {
             rootView.findViewById(ViewIds.game_sdk_other_qq_empty).setVisibility(View.VISIBLE);
            View view  = rootView.findViewById(ViewIds.game_sdk_other_qq);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            visibleViews.add(view);
        }

        // With one or two entries visible, the code entry gets the phone-login label instead of
        // its default text.
        if (visibleViews.size() < 3) {
            if (codeLogin) {
                codeView.setText(StringRes.renralix_game_sdk_phone_login);
            }
        }

        setItemWidth(visibleViews);
    }

    private void setItemWidth(List<View> visibleViews) {
        HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(ViewIds.game_sdk_other_two);
        LinearLayout container = (LinearLayout) rootView.findViewById(ViewIds.game_sdk_other_container);

        // One to three entries share a fixed centred width and the scroll view stretches to fill.
        // Four or more keep their natural widths and scroll horizontally.
        if (!visibleViews.isEmpty() && visibleViews.size() <= 3) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            // 270 dp in pixels using the system density; at density 2 this is 540 px.
            int maxWidth = Math.round(270 * density);
            FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) container.getLayoutParams();
            containerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            containerLp.gravity = Gravity.CENTER_HORIZONTAL;
            container.setLayoutParams(containerLp);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            scrollView.setFillViewport(true);

            if (visibleViews.size() == 1) {
                ViewGroup.LayoutParams lp = visibleViews.get(0).getLayoutParams();
                lp.width = maxWidth;
                visibleViews.get(0).setLayoutParams(lp);
            } else {
                // Takes one 12 dp gap per pair out of the total, then splits the rest evenly with
                // integer division. Three entries at density 2 give 540 − 2·24 = 492, so 164 px
                // each.
                int width = maxWidth - (visibleViews.size() - 1) * Math.round(12 * density);
                width /= visibleViews.size();
                for (View view : visibleViews) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.width = width;
                    view.setLayoutParams(lp);
                }
            }
        } else {
            // The empty case changes no layout params here; it is handled below by hiding the
            // whole layout.
            if (!visibleViews.isEmpty()) {
                FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) container.getLayoutParams();
                containerLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                containerLp.gravity = Gravity.START;
                container.setLayoutParams(containerLp);
                container.setGravity(Gravity.NO_GRAVITY);
                scrollView.setFillViewport(false);
            }
        }

        if (visibleViews.isEmpty()) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Marks the account so that a login started from the one-key screen can be told apart
        // later.
        if (view.getContext() instanceof OneKeyLoginActivity) {
            GameSDKImpl.get().getAccount().setFromOneKeyLogin(true);
        }

        int id = view.getId();
        // Each id maps to a type string that startLogin and loginWithAccount pass on.
        if (id == ViewIds.game_sdk_other_password_login) {
            startLogin("Password");
        } else if (id == ViewIds.game_sdk_other_code) {
            startLogin("Phone");
        } else if (id == ViewIds.game_sdk_other_guest) {
            startLogin("Guest");
        } else if (id == ViewIds.game_sdk_other_tap) {
            loginWithAgreement("Taptap");
        } else if (id == ViewIds.game_sdk_other_kuaibao) {
            loginWithAgreement("HaoYouKuaiBao");
        } else if (id == ViewIds.game_sdk_other_weixin) {
            loginWithAgreement("WeiXin");
        } else if (id == ViewIds.game_sdk_other_qq) {
            loginWithAgreement("QQ");
        }
    }

    private void loginWithAgreement(final String accountType) {
        // On the one-key login screen, consent comes from that screen's privacy checkbox instead
        // of the agreement layout or the panel-mode flag.
        if (SdkManager.getInstance().getModuleManager().getCurrentActivity() instanceof OneKeyLoginActivity) {
            loginAfterPrivacyCheck(accountType);
            return;
        }

        // Because rootView is this view, this is the grandparent; the agreement layout is found by
        // tag among its descendants.
        ViewGroup parent = (ViewGroup) rootView.getParent().getParent();

        // Panel mode uses the static PhoneLoginFragment acceptance flag and a confirm window.
        // Confirming records acceptance, so the next tap logs in without asking again.
        if (DeviceUtil.isPanelMode()) {
            AgreementLayout agreementView = (AgreementLayout) parent.findViewWithTag("RenralixAgreementLayout");
            ConfirmClickListener listener1 =
                    () -> continueLogin(accountType);
            
            if (PhoneLoginFragment.agreementAccepted) {
                startLogin(accountType);
            } else {
                GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow((Activity) getContext(), new ConfirmClickListener() {
                    @Override
                    public void onConfirm() {
                        PhoneLoginFragment.updateAgreementState(true);
                        startLogin(accountType);
                    }
                });

            }
        } else {
            AgreementLayout agreementView = (AgreementLayout) parent.findViewWithTag("RenralixAgreementLayout");
            ConfirmClickListener listener1 =
                    () -> continueLoginWithAgreement(accountType);

            // A true result ends here and leaves the login to listener1. A false result logs in at
            // once.
            if (agreementView.confirmAgreement(listener1)) {
                return;
            }
            startLogin(accountType);
        }
    }

    private void continueLogin(String accountType) {
        startLogin(accountType);
    }
    
    private void continueLoginWithAgreement(String accountType) {
        startLogin(accountType);
    }

    /**
     * Shows the guide, then runs two stages: loginWithAccountType and then loginByType. The
     * guide is dismissed on every outcome of both stages.
     */
    private void loginWithAccount(Activity activity, final String accountType) {
        final GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();

        GameWindowManager.showGuideOnMainThread();
        GameSDKImpl.get().getAccount().loginWithAccountType(activity, accountType, new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // The second stage runs only after loginWithAccountType succeeds, and it reuses
                // the same type string.
                gameWindowManager.loginByType(accountType, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        GameWindowManager.dismissGuideAsync();
                    }

                    @Override
                    public void onFailure(int code, String desc) {
                        GameWindowManager.dismissGuideAsync();
                        // A null or empty description falls back to a fixed failure toast; the
                        // same rule applies to the first stage's failure below.
                        if (desc != null && desc.length() > 0) {
                            gameWindowManager.showToastMessage(desc);
                        } else {
                            gameWindowManager.showToastMessage("登录失败");
                        }
                    }
                });
            }
            
            @Override
            public void onFailure(int code, String desc) {
                GameWindowManager.dismissGuideAsync();
                if (desc != null && desc.length() > 0) {
                    gameWindowManager.showToastMessage(desc);
                } else {
                    gameWindowManager.showToastMessage("登录失败");
                }
            }
        });
    }

    private void startLogin(String accountType) {
        // On a Phone_Quick host, guest, phone and password logins show nothing now. A ResumeLogin
        // is registered instead and opens the window on the next activity resume.
        if (this.accountType.equals("Phone_Quick") && (
                accountType.equals("Phone") || accountType.equals("Password") 
                || accountType.equals("Guest"))) {
            ResumeLogin listener = new ResumeLogin();
            listener.loginType = accountType;
            SdkManager.getInstance().registerListener(listener);
            return;
        }
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
        switch (accountType) {
            case "Guest":
                gameWindowManager.showGuestLogin();
                break;
            case "Phone":
                gameWindowManager.showPhoneQuickRegister(null);
                break;
            case "Password":
                gameWindowManager.showAccountLogin();
                break;
            // Channel and social types, which are any value outside the three above, go through
            // the two-stage account login with the current activity.
            default:
                loginWithAccount(activity, accountType);
                break;
        }
    }

    private void loginAfterPrivacyCheck(final String accountType) {
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        // The checkbox can be null when the one-key screen has not created it yet; that case is
        // logged and treated as unchecked.
        final CheckBox privacyCheckBox = OneKeyLoginManager.getInstance().getPrivacyCheckBox();
        if (privacyCheckBox != null && privacyCheckBox.isChecked()) {
            startLogin(accountType);
        } else {
            if (privacyCheckBox == null) {
                Logger.warn("OtherLoginLayout", "号码认证协议复选框尚未创建，按未勾选状态处理");
            }
            GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow(activity, new ConfirmClickListener() {
                @Override
                public void onConfirm() {
                    // On confirmation, consent is recorded in the checkbox if it exists, otherwise
                    // in the manager's stored value, and also in the shared PhoneLoginFragment
                    // flag, before the login starts.
                    if (privacyCheckBox != null) {
                        privacyCheckBox.setChecked(true);
                    } else {
                        OneKeyLoginManager.getInstance().setCheckBoxValue(true);
                    }
                    PhoneLoginFragment.updateAgreementState(true);
                    startLogin(accountType);
                }
            });
        }
    }

    /**
     * A one-shot listener: the first resume unregisters it and then opens the window for
     * loginType. startLogin only sets loginType to Guest, Phone or Password, and any other value
     * just unregisters.
     */
    static class ResumeLogin extends BackKeyListener {
        public String loginType;

        @Override
        public void onActivityResumed(Activity activity) {
            SdkManager.getInstance().unregisterListener(this);
            GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
            switch (loginType) {
                case "Guest":
                    gameWindowManager.showGuestLogin();
                    break;
                case "Phone":
                    gameWindowManager.showPhoneQuickRegister(null);
                    break;
                case "Password":
                    gameWindowManager.showAccountLogin();
                    break;
            }
        }
    }
}
