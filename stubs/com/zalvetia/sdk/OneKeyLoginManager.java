/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only. Without the
 * carrier service it answers as a phone without a SIM card: init succeeds, the number pre-fetch
 * and the auth page fail. A test can give it a number with setTestNumber; then the pre-fetch
 * succeeds and openLoginAuth shows a plain auth page (OneKeyLoginActivity) whose login button
 * hands out the test token.
 */
package com.zalvetia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvetia.sdk.listener.ActionListener;
import com.zalvetia.sdk.listener.GetPhoneInfoListener;
import com.zalvetia.sdk.listener.InitListener;
import com.zalvetia.sdk.listener.LoginActivityStatusListener;
import com.zalvetia.sdk.listener.OneKeyLoginListener;
import com.zalvetia.sdk.listener.OpenLoginAuthListener;
import com.zalvetia.sdk.listener.PricacyOnClickListener;
import com.zalvetia.sdk.tool.LoginUIConfig;
import com.zalvetia.sdk.view.OneKeyLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the one-key login SDK. Call it on the main thread; every result is posted to the
 * main looper.
 */
public final class OneKeyLoginManager {
    private static final String TAG = "OneKeyLoginManager";
    /** init and getPhoneInfo succeeded. */
    private static final int CODE_READY = 1022;
    /** Auth page shown, or token delivered. */
    private static final int CODE_OK = 1000;
    /** The user left the auth page. */
    private static final int CODE_CANCEL = 1011;
    private static final int CODE_FAIL = 1023;
    /** Carrier inner code for "SIM card not recognised". */
    private static final String INNER_NO_SIM = "200010";

    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();
    private static volatile TestNumber testNumber;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private boolean initialized;
    /** Set by a successful pre-fetch and used up by the token it allows. */
    private boolean numberReady;
    private LoginUIConfig portraitConfig;
    private LoginUIConfig landscapeConfig;
    private LoginUIConfig pageConfig;
    private boolean finishAfterLogin;
    private OpenLoginAuthListener openListener;
    private OneKeyLoginListener loginListener;
    private ActionListener actionListener;
    private PricacyOnClickListener privacyListener;
    private LoginActivityStatusListener statusListener;
    private Activity authActivity;
    private CheckBox privacyCheckBox;
    private Button loginButton;
    private View loadingView;
    /** A setCheckBoxValue made while no page is open; the next page starts with it. */
    private Boolean pendingCheckBoxValue;

    private static final class TestNumber {
        final String phoneNumber;
        final String operatorType;
        final String token;

        TestNumber(String phoneNumber, String operatorType, String token) {
            this.phoneNumber = phoneNumber;
            this.operatorType = operatorType;
            this.token = token;
        }
    }

    private OneKeyLoginManager() {
    }

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * For tests: the number the carrier would recognise, its operator ("CMCC", "CUCC" or "CTCC")
     * and the token the login button hands out. A null number makes it a phone without a SIM again.
     */
    public static void setTestNumber(String phoneNumber, String operatorType, String token) {
        testNumber = phoneNumber == null ? null : new TestNumber(phoneNumber, operatorType, token);
    }

    /**
     * Code 1022 once the app key is set; an empty key fails with 1023.
     */
    public void init(Context context, String appKey, InitListener listener) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        if (TextUtils.isEmpty(appKey)) {
            post(() -> listener.getInitStatus(CODE_FAIL, result(null, "appKey is empty")));
            return;
        }
        initialized = true;
        post(() -> listener.getInitStatus(CODE_READY, result(null, "init success")));
    }

    /**
     * Pre-fetches the number: 1022 when the carrier recognises one, else 1023 (no SIM card, or
     * not init).
     */
    public void getPhoneInfo(GetPhoneInfoListener listener) {
        if (!initialized) {
            post(() -> listener.getPhoneInfoStatus(CODE_FAIL, result(null, "not init")));
            return;
        }
        if (testNumber == null) {
            numberReady = false;
            post(() -> listener.getPhoneInfoStatus(CODE_FAIL, result(INNER_NO_SIM, "no SIM card recognised")));
            return;
        }
        numberReady = true;
        post(() -> listener.getPhoneInfoStatus(CODE_READY, result(null, "pre-fetch success")));
    }

    /**
     * The landscape config, when given, is used while the device is in landscape.
     */
    public void setAuthThemeConfig(LoginUIConfig portrait, LoginUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    /**
     * Opens the auth page. openListener hears 1000 once it shows, or 1023 when it cannot open;
     * loginListener later gets the token (1000) or the user's exit (1011). With
     * finishAfterLogin the page closes itself after handing out the token.
     */
    public void openLoginAuth(boolean finishAfterLogin, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        this.finishAfterLogin = finishAfterLogin;
        this.openListener = openListener;
        this.loginListener = loginListener;
        if (!initialized) {
            failOpen(openListener, null, "not init");
            return;
        }
        if (testNumber == null) {
            failOpen(openListener, INNER_NO_SIM, "no SIM card recognised");
            return;
        }
        if (!numberReady) {
            failOpen(openListener, null, "accessCode is empty");
            return;
        }
        if (authActivity != null) {
            failOpen(openListener, null, "auth page in progress");
            return;
        }
        try {
            Intent intent = new Intent(appContext, OneKeyLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (RuntimeException e) {
            failOpen(openListener, null, "start auth page failed: " + e);
        }
    }

    private void failOpen(OpenLoginAuthListener listener, String innerCode, String innerDesc) {
        if (listener != null) {
            post(() -> listener.getOpenLoginAuthStatus(CODE_FAIL, result(innerCode, innerDesc)));
        }
    }

    public Activity getAuthActivity() {
        return authActivity;
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
        }
    }

    public void setLoadingVisibility(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * "CMCC", "CUCC", "CTCC", or "UNKNOWN" when the SIM operator is none of them or there is no
     * SIM.
     */
    public String getOperatorType(Context context) {
        TestNumber number = testNumber;
        if (number != null) {
            return number.operatorType == null ? "UNKNOWN" : number.operatorType;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephony == null ? null : telephony.getSimOperator();
        if (simOperator == null) {
            return "UNKNOWN";
        }
        switch (simOperator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
            case "46013":
                return "CMCC";
            case "46001":
            case "46006":
            case "46009":
            case "46010":
                return "CUCC";
            case "46003":
            case "46005":
            case "46011":
            case "46012":
                return "CTCC";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Ticks or clears the page's privacy checkbox; with no page open, the next page starts so.
     */
    public void setCheckBoxValue(boolean checked) {
        if (privacyCheckBox != null) {
            privacyCheckBox.setChecked(checked);
        } else {
            pendingCheckBoxValue = checked;
        }
    }

    public void performLoginClick() {
        if (loginButton != null) {
            loginButton.performClick();
        }
    }

    /**
     * The open page's privacy checkbox, or null.
     */
    public CheckBox getPrivacyCheckBox() {
        return privacyCheckBox;
    }

    /**
     * Shows the agreement url in a browser.
     */
    public void startPrivacyProtocolActivity(Activity activity, String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity to show " + title + ": " + url);
        }
    }

    /**
     * Drops the action, privacy, open and token listeners. The page status listener is kept.
     */
    public void removeAllListener() {
        actionListener = null;
        privacyListener = null;
        openListener = null;
        loginListener = null;
    }

    public void setLoginActivityStatusListener(LoginActivityStatusListener listener) {
        statusListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setPrivacyOnClickListener(PricacyOnClickListener listener) {
        privacyListener = listener;
    }

    /**
     * Called by OneKeyLoginActivity.onCreate: builds the page, then tells the status listener and
     * the open listener.
     */
    public void onAuthPageCreated(Activity activity) {
        authActivity = activity;
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LoginUIConfig config = landscape && landscapeConfig != null ? landscapeConfig : portraitConfig;
        pageConfig = config != null ? config : new LoginUIConfig.Builder().build();
        buildPage(activity, pageConfig);
        if (statusListener != null) {
            statusListener.onActivityCreated(activity);
        }
        OpenLoginAuthListener listener = openListener;
        if (listener != null) {
            post(() -> listener.getOpenLoginAuthStatus(CODE_OK, result(null, "auth page shown")));
        }
    }

    /**
     * Called by OneKeyLoginActivity.onBackPressed. Returns true when back is disabled by the
     * config; otherwise reports 1011 and lets the page close.
     */
    public boolean onAuthPageBackPressed(Activity activity) {
        if (pageConfig != null && !pageConfig.backPressedAvailable) {
            return true;
        }
        OneKeyLoginListener listener = loginListener;
        if (listener != null) {
            post(() -> listener.getOneKeyLoginStatus(CODE_CANCEL, result(null, "user cancelled")));
        }
        return false;
    }

    /**
     * Called by OneKeyLoginActivity.onDestroy: forgets the page, then tells the status listener.
     */
    public void onAuthPageDestroyed(Activity activity) {
        if (authActivity != activity) {
            return;
        }
        authActivity = null;
        privacyCheckBox = null;
        loginButton = null;
        loadingView = null;
        pageConfig = null;
        if (statusListener != null) {
            statusListener.onActivityDestroyed(activity);
        }
    }

    private void onLoginClicked(Activity activity) {
        if (privacyCheckBox != null && !privacyCheckBox.isChecked()) {
            action(3, 0, "privacy not checked");
            if (pageConfig != null && !pageConfig.checkBoxTipDisabled) {
                Toast.makeText(activity, "请先阅读并同意协议", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        action(3, 1, "login clicked");
        setLoadingVisibility(true);
        OneKeyLoginListener listener = loginListener;
        TestNumber number = testNumber;
        if (number == null || !numberReady) {
            setLoadingVisibility(false);
            if (listener != null) {
                post(() -> listener.getOneKeyLoginStatus(CODE_FAIL, result(null, "accessCode is empty")));
            }
            return;
        }
        numberReady = false;
        String tokenResult;
        try {
            // The real SDK gets the token from the carrier's auth service over the network; this
            // stub makes no request and hands out the test token set by setTestNumber.
            tokenResult = new JSONObject().put("token", number.token == null ? "" : number.token).toString();
        } catch (JSONException e) {
            tokenResult = "{}";
        }
        String delivered = tokenResult;
        if (listener != null) {
            post(() -> listener.getOneKeyLoginStatus(CODE_OK, delivered));
        }
        if (finishAfterLogin) {
            activity.finish();
        }
    }

    private void action(int type, int code, String message) {
        if (actionListener != null) {
            actionListener.ActionListner(type, code, message);
        }
    }

    private void buildPage(Activity activity, LoginUIConfig config) {
        FrameLayout root = new FrameLayout(activity);
        if (config.authBackground != null) {
            root.setBackground(config.authBackground);
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(activity, 16);
        content.setPadding(padding, padding, padding, padding);
        int textUnit = config.textSizeIsDp ? TypedValue.COMPLEX_UNIT_DIP : TypedValue.COMPLEX_UNIT_SP;

        TestNumber number = testNumber;
        TextView numberView = new TextView(activity);
        // This stub masks the test number itself; the real SDK shows the masked number that the
        // carrier returned during the pre-fetch.
        numberView.setText(number == null ? "" : maskNumber(number.phoneNumber));
        numberView.setTextColor(config.numberColor);
        numberView.setTextSize(textUnit, config.numberSize);
        numberView.setTypeface(Typeface.DEFAULT, config.numberBold ? Typeface.BOLD : Typeface.NORMAL);
        content.addView(numberView, wrap());

        loginButton = new Button(activity);
        loginButton.setText(config.logBtnText);
        loginButton.setTextColor(config.logBtnTextColor);
        loginButton.setTextSize(textUnit, config.logBtnTextSize);
        loginButton.setTypeface(Typeface.DEFAULT, config.logBtnTextBold ? Typeface.BOLD : Typeface.NORMAL);
        if (config.logBtnBackground != null) {
            loginButton.setBackground(config.logBtnBackground);
        }
        loginButton.setOnClickListener(v -> onLoginClicked(activity));
        content.addView(loginButton, new LinearLayout.LayoutParams(
                config.logBtnWidth > 0 ? dp(activity, config.logBtnWidth) : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.logBtnHeight > 0 ? dp(activity, config.logBtnHeight) : ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout privacyRow = new LinearLayout(activity);
        privacyRow.setOrientation(LinearLayout.HORIZONTAL);
        privacyRow.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout boxHolder = new FrameLayout(activity);
        privacyCheckBox = new CheckBox(activity);
        if (config.checkedImg != null && config.uncheckedImg != null) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, config.checkedImg);
            states.addState(new int[0], config.uncheckedImg);
            privacyCheckBox.setButtonDrawable(states);
        }
        privacyCheckBox.setChecked(pendingCheckBoxValue != null ? pendingCheckBoxValue : config.privacyState);
        pendingCheckBoxValue = null;
        privacyCheckBox.setOnCheckedChangeListener((box, checked) -> action(2, checked ? 1 : 0, "privacy checkbox"));
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
                config.checkBoxWidth > 0 ? dp(activity, config.checkBoxWidth) : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.checkBoxHeight > 0 ? dp(activity, config.checkBoxHeight) : ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.setMargins(dp(activity, config.checkBoxMargin[0]), dp(activity, config.checkBoxMargin[1]),
                dp(activity, config.checkBoxMargin[2]), dp(activity, config.checkBoxMargin[3]));
        boxHolder.addView(privacyCheckBox, boxParams);
        privacyRow.addView(boxHolder, wrap());
        privacyRow.addView(buildPrivacyText(activity, config, textUnit), wrap());
        content.addView(privacyRow, wrap());

        for (LoginUIConfig.CustomView custom : config.customViews) {
            detach(custom.view);
            if (custom.listener != null || custom.finishOnClick) {
                custom.view.setOnClickListener(v -> {
                    if (custom.listener != null) {
                        custom.listener.onClick(activity, v);
                    }
                    if (custom.finishOnClick) {
                        activity.finish();
                    }
                });
            }
            content.addView(custom.view, wrap());
        }
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = config.loadingView;
        if (loadingView != null) {
            detach(loadingView);
            loadingView.setVisibility(View.GONE);
            root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        activity.setContentView(root);

        Window window = activity.getWindow();
        if (config.statusBarHidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (config.dialogTheme && config.dialogWidth > 0 && config.dialogHeight > 0) {
            window.setLayout(dp(activity, config.dialogWidth), dp(activity, config.dialogHeight));
            window.setGravity(config.dialogBottom ? Gravity.BOTTOM : Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(config.dialogDimAmount);
        }
    }

    /**
     * text1, then the operator terms and the two app agreements joined by text2 and text3, then
     * text4 and text5. Each name is a link.
     */
    private TextView buildPrivacyText(Activity activity, LoginUIConfig config, int textUnit) {
        String[] texts = config.privacyTexts;
        String[][] names = new String[3][];
        String[] operatorTerms = operatorTerms(getOperatorType(activity));
        String[] one = config.privacyOneName == null ? null : new String[]{config.privacyOneName, config.privacyOneUrl};
        String[] two = config.privacyTwoName == null ? null : new String[]{config.privacyTwoName, config.privacyTwoUrl};
        if (config.operatorPrivacyAtLast) {
            names[0] = one;
            names[1] = two;
            names[2] = operatorTerms;
        } else {
            names[0] = operatorTerms;
            names[1] = one;
            names[2] = two;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(nonNull(texts[0]));
        int added = 0;
        for (String[] name : names) {
            if (name == null) {
                continue;
            }
            if (added > 0) {
                text.append(nonNull(texts[added]));
            }
            int start = text.length();
            text.append("《").append(name[0]).append("》");
            text.setSpan(new LinkSpan(name[1], name[0], config.privacyLinkColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            added++;
        }
        text.append(nonNull(texts[3])).append(nonNull(texts[4]));
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(config.privacyBaseColor);
        view.setTextSize(textUnit, config.privacyTextSize);
        view.setLineSpacing(config.privacyLineSpacingExtra, config.privacyLineSpacingMultiplier);
        if (config.privacyGravityHorizontalCenter) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    private final class LinkSpan extends ClickableSpan {
        private final String url;
        private final String title;
        private final int color;

        LinkSpan(String url, String title, int color) {
            this.url = url;
            this.title = title;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            if (privacyListener != null) {
                privacyListener.onClick(url, title);
            }
            if (pageConfig != null && pageConfig.privacyActivityEnabled && authActivity != null) {
                startPrivacyProtocolActivity(authActivity, url, title);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
            paint.setUnderlineText(false);
        }
    }

    private static String[] operatorTerms(String operator) {
        switch (operator) {
            case "CMCC":
                return new String[]{"中国移动认证服务条款", "https://wap.cmpassport.com/uni-access/contactCm.html"};
            case "CUCC":
                return new String[]{"中国联通认证服务协议", "https://wap.cmpassport.com/uni-access/contactCu.html"};
            case "CTCC":
                return new String[]{"中国电信天翼账号服务条款", "https://wap.cmpassport.com/uni-access/contactCt.html"};
            default:
                return null;
        }
    }

    /**
     * "13812345678" becomes "138****5678"; shorter numbers are shown as given.
     */
    private static String maskNumber(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String result(String innerCode, String innerDesc) {
        try {
            JSONObject json = new JSONObject();
            if (innerCode != null) {
                json.put("innerCode", innerCode);
            }
            json.put("innerDesc", innerDesc);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    private void post(Runnable task) {
        mainHandler.post(task);
    }
}
