/*
 * Runs a login screen for a phone number plus an SMS code. createContent wires the views,
 * registers a quick-account state listener and starts two shield lookups. The one-click button
 * shows only when that listener reports ready and the mobile_one_click_login shield allows it.
 * Submitting validates the form, asks for agreement while the static agreementAccepted flag is
 * false, then calls AccountApi.mobileLogin and passes success to loginByType. A code request calls
 * AccountApi.sendSmsCode and then runs a one-second Timer countdown on the UI thread. A static
 * weak reference to the newest instance serves static callers until onContentDestroyed clears it.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.account.PhoneQuickAccount;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.RealNameUtils;
import com.renralix.gamesdk.net.AccountApi;
import com.selteto.common.style.ClickableText;
import com.selteto.ui.manager.FragmentUiManager;
import com.selteto.ui.webview.CommonWebViewActivity;

import app.account.ActivityUtils;
import app.account.AppConfig;
import app.res2.Callback;
import app.res2.ColorIds;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;
import agreement.ui.CoolingOffFragment;
import app.res.dimen.DimenIds;
import dialogs.ViewScaleHelper;
import http.ResponseCallback;
import log.Logger;
import model.UserInfo;
import app.cps.CrashReporter;
import app.cps.ShieldConfigManager;
import app.cps.ToastUtils;
import app.cps.UrlEncoder;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机号验证码登录页：
 * <ul>
 *   <li>输入手机号 + 验证码，发送验证码并倒计时</li>
 *   <li>协议勾选，协议文案点击打开对应用户协议 / 隐私政策</li>
 *   <li>一键登录入口（{@link PhoneQuickAccount} 可用且 shield 未屏蔽时显示）</li>
 *   <li>taptap 渠道登录入口（受 shield 配置控制）</li>
 * </ul>
 */
public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {

  /** 持有最近 PhoneLoginFragment 引用，用于 {@link #updateAgreementState} 派发 UI 刷新。 */
  private static WeakReference<PhoneLoginFragment> instanceRef;

  /** 点击标题打开资源导入页前，至少需安装其中之一的包名。 */
  private static final String[] apkCachePackages =
      new String[] {
        "com.selteto.apkcache_1",
        "com.selteto.apkcache_2",
        "com.selteto.apkcache_3",
        "com.selteto.apkcache_4"
      };

  /** 是否已勾选同意协议（默认未勾选）。 */
  public static boolean agreementAccepted = false;

  /** "获取验证码"按钮，点击后开启 1 秒周期 schedule。 */
  private ClickableText sendCodeView;
  /** 倒计时秒（每秒 -1）；归 0 后恢复"重新获取"文案。 */
  private int countdownSeconds = 60;
  /** 倒计时计时器。 */
  private final Timer countdownTimer = new Timer();
  /** 倒计时驱动：实际执行倒计时 task（每秒调度一次） */
  private TimerTask countdownTask;

  /** Fragment 根容器，供 {@link ButtonColorWatcher} 反查子 View。 */
  private View rootView;
  /** 手机号输入框 + 验证码输入框 + "其他方式登录"容器。 */
  private EditText phoneInput;
  /**
   * Read on submit and on save; validatePhoneForm accepts its text only when it is 4 to 8
   * characters long.
   */
  private EditText verifyInput;
  /**
   * The tap_login shield callbacks compare against this reference, so a late answer cannot change
   * a layout from a later createContent.
   */
  private OtherLoginLayout otherLoginLayout;

  /** 一键登录按钮。 */
  private TextView authButton;

  /** 一键登录可用状态监听。 */
  private PhoneQuickAccount.AuthStateListener authListener;
  /** 一键登录可用状态与 shield 放行结果，仅当两者都为 true 才显示按钮。 */
  private boolean authReady;
  /**
   * Set only from the mobile_one_click_login shield answer. It stays false until that answer
   * arrives and is forced to false when the query fails.
   */
  private boolean oneClickAllowed;

  /**
   * Null until createContent runs. Shield callbacks and updateAgreementState check it so they skip
   * work once there is no view.
   */
  private View contentView = null;

  /**
   * Order matters here. authReady and oneClickAllowed are reset and the button hidden before the
   * listener registers, so only later answers can show it. instanceRef is set once the views
   * exist, and restored text is applied before refreshInputState runs.
   */
  @Override
  public View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView = inflater.inflate(LayoutRes.renralix_game_sdk_phone_login_lm, container);
    ImageView closeButton = contentView.findViewById(ViewIds.iv_close);
    closeButton.setOnClickListener(v -> onCloseClick(v));
    TextView enterButton = contentView.findViewById(ViewIds.tv_enter);
    enterButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            // When the tap login check reports blocked, a toast replaces the submit.
            if (PhoneLoginFragment.checkTapBlocked(PhoneLoginFragment.this)) {
              ToastUtils.show(context, "请点击taptap渠道按钮登录");
              return;
            }
            PhoneLoginFragment.invokeSubmit(PhoneLoginFragment.this);
          }
        });
    FrameLayout flChecked = contentView.findViewById(ViewIds.fl_checked);
    // Draws the tick from the shared static flag, which an earlier instance or
    // updateAgreementState may already have set.
    refreshCheckedIcon(contentView);
    flChecked.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            // The flag is static, so toggling it here also carries over to later instances of this
            // screen.
            PhoneLoginFragment.agreementAccepted = !PhoneLoginFragment.agreementAccepted;
            PhoneLoginFragment.invokeRefreshCheckedIcon(PhoneLoginFragment.this, PhoneLoginFragment.getContentView(PhoneLoginFragment.this));
          }
        });

    authButton = contentView.findViewById(ViewIds.tv_auth_login);
    authReady = false;
    oneClickAllowed = false;
    authButton.setVisibility(View.GONE);
    authListener = v -> onAuthStateChanged(v);
    // The account listener and the shield query below can answer in either order.
    // updateSubmitVisibility reveals the button only after both have said yes.
    GameSDKImpl.get().getAccount().registerListener(authListener);
    setupOneClickLogin(authButton);

    setupAgreementText(contentView);

    phoneInput = contentView.findViewById(ViewIds.game_sdk_phone_reg_phone_num);
    verifyInput = contentView.findViewById(ViewIds.game_sdk_phone_reg_verification);

    // 两个输入框分别监听，自维护 Typeface / 字号切换（手机号与验证码独立）。
    try {
      // Loading the asset font can throw. The catch then skips both font watchers, the inputs keep
      // their layout typeface, and the rest of the setup still runs.
      final Typeface barlowFont = Typeface.createFromAsset(contentView.getContext().getAssets(), "RenralixSdk_Barlow.ttf");
      // The layout's own typeface, kept so an emptied field can return to it.
      final Typeface selfDefinedFont = phoneInput.getTypeface();
      TextView phoneLabel = contentView.findViewById(ViewIds.game_sdk_phone_reg_86);
      phoneLabel.setTypeface(barlowFont);

      phoneInput.addTextChangedListener(
          new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Empty text gets the original typeface at the 14 dimension, and any text gets the
            // asset font at the 17 dimension. Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the
            // resolved pixel size applies as-is.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              if (TextUtils.isEmpty(s)) {
                PhoneLoginFragment.getPhoneInput(PhoneLoginFragment.this).setTypeface(selfDefinedFont);
                PhoneLoginFragment.getPhoneInput(PhoneLoginFragment.this).setTextSize(
                    0, PhoneLoginFragment.this.getResources().getDimension(DimenIds.bamboo_sp_14));
              } else {
                PhoneLoginFragment.getPhoneInput(PhoneLoginFragment.this).setTypeface(barlowFont);
                PhoneLoginFragment.getPhoneInput(PhoneLoginFragment.this).setTextSize(
                    0, PhoneLoginFragment.this.getResources().getDimension(DimenIds.bamboo_sp_17));
              }
            }

            public void afterTextChanged(Editable s) {}
          });

      verifyInput.addTextChangedListener(
          new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Same switch as the phone field, kept separate so each field follows only its own
            // text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              if (TextUtils.isEmpty(s)) {
                PhoneLoginFragment.getVerifyInput(PhoneLoginFragment.this).setTypeface(selfDefinedFont);
                PhoneLoginFragment.getVerifyInput(PhoneLoginFragment.this).setTextSize(
                    0, PhoneLoginFragment.this.getResources().getDimension(DimenIds.bamboo_sp_14));
              } else {
                PhoneLoginFragment.getVerifyInput(PhoneLoginFragment.this).setTypeface(barlowFont);
                PhoneLoginFragment.getVerifyInput(PhoneLoginFragment.this).setTextSize(
                    0, PhoneLoginFragment.this.getResources().getDimension(DimenIds.bamboo_sp_17));
              }
            }

            public void afterTextChanged(Editable s) {}
          });
    } catch (Exception e) {
      Logger.logUnhandled(e);
    }

    sendCodeView = contentView.findViewById(ViewIds.game_sdk_phone_code_get);
    sendCodeView.setOnClickListener(this);

    // One watcher serves both fields but reads only the phone text. Typing in the code field just
    // re-checks the phone colour.
    ButtonColorWatcher colorWatcher = new ButtonColorWatcher();
    phoneInput.addTextChangedListener(colorWatcher);
    verifyInput.addTextChangedListener(colorWatcher);

    rootView = contentView;
    otherLoginLayout = contentView.findViewById(ViewIds.game_sdk_phone_other);
    ViewGroup taptapGameInfo = otherLoginLayout.findViewById(ViewIds.game_sdk_other_tap);
    // Ratio of the 100dp dimension in pixels to 100 real dp, with a floor of 1. For example, at
    // density 3 with the dimension resolving to 360px, 360/300 = 1.2, so a 40px height becomes 48.
    // A dimension smaller than the real 100dp leaves sizes unchanged.
    float taptapScale = Math.max(1, (float) getResources().getDimension(DimenIds.bamboo_dp_100) / (getResources().getDisplayMetrics().density * 100));
    ViewGroup.LayoutParams taptapLayoutParams = taptapGameInfo.getLayoutParams();
    taptapLayoutParams.height = Math.round(taptapScale * taptapLayoutParams.height);
    taptapGameInfo.setLayoutParams(taptapLayoutParams);
    for (int i = 0; i < taptapGameInfo.getChildCount(); i++) {
      View childView = taptapGameInfo.getChildAt(i);
      ViewGroup.MarginLayoutParams childLayoutParams =
          (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
      childLayoutParams.width = Math.round( taptapScale *  childLayoutParams.width);
      childLayoutParams.height = Math.round(taptapScale *  childLayoutParams.height);
      // The start margin scales along with width and height so the spacing between children keeps
      // its proportion.
      childLayoutParams.setMarginStart(Math.round(taptapScale * childLayoutParams.getMarginStart()));
      childView.setLayoutParams(childLayoutParams);
    }
    // 接入 shield 控制 taptap 渠道入口；非 taptap 渠道不请求 shield。
    setupTapLogin(otherLoginLayout);

    // Assigned after the views are built, so a static caller that finds this instance sees a ready
    // contentView.
    instanceRef = new WeakReference<>(this);

    TextView titleTxt = contentView.findViewById(ViewIds.tvTilte);
    titleTxt.setOnClickListener(PhoneLoginFragment.this);

    // Arguments win. Saved state is used only when the fragment has no arguments, so text saved on
    // rotation is ignored when arguments exist.
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = savedInstanceState;
    }
    if (bundle != null) {
      String phoneNum;
      String num;
      phoneNum = bundle.getString("PhoneNum");
      num = bundle.getString("VerifyCode");
      // A missing key yields null, which TextView.setText shows as empty text.
      phoneInput.setText(phoneNum);
      verifyInput.setText(num);
    }

    AgreementLayout agree = rootView.findViewById(ViewIds.game_sdk_phone_agree);
    // The checkbox goes through updateAgreementState, so the shared flag and the tick of the live
    // instance change together.
    agree.setOnCheckedChangeListener((button, isChecked) -> {
          onAgreementChecked(button, isChecked);
        });

    refreshInputState();
    ViewScaleHelper.attach(getActivity(), contentView.findViewById(ViewIds.game_sdk_phone_reg_phone_root));
    return contentView;
  }

  /**
   * The null check covers calls that arrive after onContentDestroyed has cleared authButton.
   */
  private void updateSubmitVisibility() {
    if (authButton == null) {
      return;
    }
    boolean visible = authReady && oneClickAllowed;
    authButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows only the static agreementAccepted flag. Each place that changes the flag calls this
   * afterwards so the tick stays in step.
   */
  private void refreshCheckedIcon(View root) {
    ImageView icon = root.findViewById(ViewIds.iv_checked);
    if (agreementAccepted) {
      icon.setVisibility(View.VISIBLE);
    } else {
      icon.setVisibility(View.GONE);
    }
  }

  /**
   * A blocked input loses focusability and shows a toast when tapped instead of the keyboard. An
   * unblocked input is focusable again and its click listener is removed. This runs again after
   * each tap_login shield answer.
   */
  private void refreshInputState() {
    boolean blocked = isTapLoginBlocked();
    if (phoneInput != null) {
      phoneInput.setFocusable(!blocked);
      phoneInput.setFocusableInTouchMode(!blocked);
      phoneInput.setOnClickListener(blocked ? v -> onPhoneInputBlockedClick(v) : null);
    }
    if (verifyInput != null) {
      verifyInput.setFocusable(!blocked);
      verifyInput.setFocusableInTouchMode(!blocked);
      verifyInput.setOnClickListener(blocked ? v -> onVerifyInputBlockedClick(v) : null);
    }
  }

  /**
   * Pinning the intent to this app's package means only an activity inside this app can resolve
   * it.
   */
  private Intent buildOpenResourceIntent(Context context) {
    Intent intent = new Intent("com.mibelix.sdk.devtools.action.OPEN_RESOURCE_APK_IMPORT");
    intent.setPackage(context.getPackageName());
    return intent;
  }

  /**
   * Returns the error string for the first failing field, phone before code, or -1 when both pass.
   * For example, a valid phone with a 3-character code returns the smscode error, and a
   * 9-character code fails the same way.
   */
  private int validatePhoneForm() {
    String phone = phoneInput.getText().toString();
    if (TextUtils.isEmpty(phone) || !UrlEncoder.isPhoneNumber(phone)) {
      return StringRes.renralix_game_sdk_phone_num_error;
    }
    String code = verifyInput.getText().toString();
    if (TextUtils.isEmpty(code) || code.length() < 4 || code.length() > 8) {
      return StringRes.renralix_game_sdk_smscode_error;
    }
    return -1;
  }

  /**
   * Without agreement, the confirm window sets the flag, redraws the tick and continues. The
   * submit event is tracked exactly once on either path, just before proceedPhoneLogin.
   */
  private void submitPhoneLogin() {
    int errorRes = validatePhoneForm();
    if (errorRes != -1) {
      showToastResource(errorRes);
      return;
    }
    if (!agreementAccepted) {
      GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow(
          (Activity) this.getContext(),
          new ConfirmClickListener() {
            @Override
            public void onConfirm() {
              agreementAccepted = true;
              refreshCheckedIcon(contentView);
              GameSDKImpl.trackEvent("renralix_account_phone_submit", null);
              proceedPhoneLogin();
            }
          });
      return;
    }
    GameSDKImpl.trackEvent("renralix_account_phone_submit", null);
    proceedPhoneLogin();
  }

  /**
   * Throws {@link PackageManager.NameNotFoundException} when the package is not installed.
   */
  private void checkPackageInstalled(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
    // The PackageInfoFlags overload exists from API 33; older levels use the int-flags form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
    } else {
      packageManager.getPackageInfo(packageName, 0);
    }
  }

  /**
   * Returns true at the first of the four packages that is found. A failed lookup moves on to the
   * next name, and false means none were found.
   */
  private boolean hasApkCache(Context context) {
    for (String packageName : apkCachePackages) {
      try {
        checkPackageInstalled(context.getPackageManager(), packageName);
        return true;
      } catch (Exception ignored) {
      }
    }
    return false;
  }

  private boolean canResolveIntent(Context context, Intent intent) {
    return intent.resolveActivity(context.getPackageManager()) != null;
  }

  /**
   * Builds the line as a fixed prefix, the user-agreement link, a joiner and the privacy link.
   * Each link text is a separate span builder, so each click opens its own page.
   */
  private void setupAgreementText(View root) {
    TextView agreement = root.findViewById(ViewIds.tv_agreement);
    if (agreement == null) {
      return;
    }
    String userAgreement = getContext().getString(StringRes.renralix_game_sdk_user_agreement);
    int highlightColor = Color.parseColor("#FFD7FFA8");
    ForegroundColorSpan highlight = new ForegroundColorSpan(highlightColor);
    SpannableStringBuilder userAgreementSpan = new SpannableStringBuilder(userAgreement);
    // The colour is applied both by this span and in updateDrawState, because ClickableSpan's
    // default draw state would otherwise repaint the text in the link colour with an underline.
    userAgreementSpan.setSpan(highlight, 0, userAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    userAgreementSpan.setSpan(
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            // The type string becomes a path segment of the page URL that openAgreementPage
            // builds.
            PhoneLoginFragment.invokeOpenAgreementPage(PhoneLoginFragment.this, "userAgreement", StringRes.renralix_game_sdk_user_protocol);
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(highlightColor);
          }
        },
        0,
        userAgreement.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    String privacy = getContext().getString(StringRes.renralix_game_sdk_privacy);
    SpannableStringBuilder privacySpan = new SpannableStringBuilder(privacy);
    privacySpan.setSpan(highlight, 0, privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    privacySpan.setSpan(
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            PhoneLoginFragment.invokeOpenAgreementPage(PhoneLoginFragment.this, "privacyAgreement", StringRes.renralix_game_sdk_privacy_policy);
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(highlightColor);
          }
        },
        0,
        privacy.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Without LinkMovementMethod, the ClickableSpans would not receive taps.
    agreement.setMovementMethod(LinkMovementMethod.getInstance());
    agreement.setText("已同意");
    agreement.append(userAgreementSpan);
    agreement.append("和");
    agreement.append(privacySpan);
  }

  /**
   * Returns false, so the submit check, the code-request check and refreshInputState all leave the
   * phone flow open.
   */
  private boolean isTapLoginBlocked() {
    return false;
  }

  private void onPhoneInputBlockedClick(View v) {
    ToastUtils.show(context, "请点击taptap渠道按钮登录");
  }

  private void onVerifyInputBlockedClick(View v) {
    ToastUtils.show(context, "请点击taptap渠道按钮登录");
  }

  /**
   * 在 UI 线程移除当前活跃的手机号登录 Fragment。
   */
  public static void dismissActiveInstance() {
    // Checks for a live instance and a valid activity before posting. dismissNow then looks the
    // reference up again on the UI thread, because it can be cleared between the two steps.
    PhoneLoginFragment fragment =
        instanceRef != null ? instanceRef.get() : null;
    if (fragment == null) {
      Logger.info("PhoneLoginFragment", "dismissActiveInstance: no active instance");
      return;
    }
    Activity activity = fragment.getActivity();
    if (!ActivityUtils.isValid(activity)) {
      Logger.warn("PhoneLoginFragment", "dismissActiveInstance: activity invalid, activity=" + activity);
      return;
    }
    activity.runOnUiThread(PhoneLoginFragment::dismissNow);
  }

  private static void dismissNow() {
    PhoneLoginFragment fragment =
        instanceRef != null ? instanceRef.get() : null;
    if (fragment == null) {
      Logger.info("PhoneLoginFragment", "dismissActiveInstance: instance cleared before dismiss");
      return;
    }
    // A fragment that is already being removed or is detached is skipped, so no second remove is
    // committed.
    if (fragment.isRemoving() || fragment.isDetached()) {
      Logger.info("PhoneLoginFragment", "dismissActiveInstance: fragment already closing");
      return;
    }
    FragmentManager fragmentManager = fragment.getFragmentManager();
    if (fragmentManager == null) {
      Logger.warn("PhoneLoginFragment", "dismissActiveInstance: fragmentManager is null");
      return;
    }
    try {
      // commitAllowingStateLoss lets the removal go through even after the activity has saved its
      // state, where commit would throw. Any failure is only logged.
      fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
      Logger.info("PhoneLoginFragment", "dismissActiveInstance: remove requested");
    } catch (Throwable e) {
      Logger.warnWithThrowable("PhoneLoginFragment", "dismissActiveInstance: remove failed", e);
    }
  }

  private void onCloseClick(View view) {
    closeWindow();
  }

  /**
   * Stores a non-null user, then branches on the SDK's current user. If there is one, the window
   * manager runs the "third" login and toasts either its message or the generic failure. If there
   * is none, the fragment closes and the float ball and welcome message show.
   */
  public void onThirdPartyInfoReceived(UserInfo user) {
    setProgressVisible(false);
    if (user != null) {
      GameSDKImpl.get().setUserInfo(user);
    }
    if (GameSDKImpl.get().getCurrentUser() != null) {
      getWindowManager().loginByType("third", new Callback<Void>() {
            @Override
            public void onSuccess(Void unused) {
              setProgressVisible(false);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
              setProgressVisible(false);
              GameWindowManager windowManager = getWindowManager();
              if (!TextUtils.isEmpty(errorMsg)) {
                windowManager.showToastMessage(errorMsg);
                return;
              }
              windowManager.showToastResource(StringRes.renralix_game_sdk_login_fail);
            }
          });
    } else {
      closeFragment();
      GameSDKImpl.get().showFloatBall();
      getWindowManager().showWelcomeMessage();
    }
  }

  /**
   * The activity is captured before closeFragment, so the quick login and LoginCallback still hold
   * it after the fragment leaves.
   */
  private void onAccountLoginClick(View view) {
    Activity activity = getActivity();
    closeFragment();
    GameSDKImpl.get().getAccount().loginWithPhoneQuick(activity, new LoginCallback(this, activity));
  }

  /**
   * The click listener follows the account state only. Visibility also needs oneClickAllowed,
   * which updateSubmitVisibility checks.
   */
  private void setAuthButtonEnabled(boolean active) {
    if (authButton == null) {
      return;
    }
    authReady = active;
    // 只有 authReady 与 oneClickAllowed 同时为 true 时才显示按钮。
    updateSubmitVisibility();
    if (active) {
      authButton.setOnClickListener(v -> onAccountLoginClick(v));
    } else {
      authButton.setOnClickListener(null);
    }
  }

  /**
   * The listener may fire off the UI thread, so the change is posted to the activity. It is
   * dropped when the activity is not valid.
   */
  private void onAuthStateChanged(boolean active) {
    Activity activity = getActivity();
    if (ActivityUtils.isValid(activity)) {
      activity.runOnUiThread(() -> setAuthButtonEnabled(active));
    }
  }

  private void onAgreementChecked(CompoundButton buttonView, boolean isChecked) {
    updateAgreementState(isChecked);
    validatePhoneForm();
  }

  /**
   * isWaitProcessed is false on the first attempt and true only on the retry from the 1201 dialog.
   */
  private void doPhoneLogin(final boolean isWaitProcessed) {
    String phone = phoneInput.getText().toString();
    String verifyCode = verifyInput.getText().toString();
    setProgressVisible(true);
    AccountApi.mobileLogin(phone, verifyCode, isWaitProcessed, new ResponseCallback() {
          @Override
          public void onSuccess(String str) {
            try {
              // Saving the login type is best effort: a failure is reported and the login still
              // goes on.
              PrefsStore.putString("login_type", "Phone");
            } catch (Exception e) {
              CrashReporter.reportClientError("loginMobileSaveFail", e.getMessage());
            }
            RealNameUtils.applyRealAuthFromJson(GameSDKImpl.get().getCurrentUser(), str);
            GameSDKImpl.trackEvent("renralix_phone_reg_success", null);
            getWindowManager().loginByType("mobile", new Callback<Void>() {
                  @Override
                  public void onSuccess(Void unused) {
                    setProgressVisible(false);
                  }

                  @Override
                  public void onFailure(int errorCode, String errorMsg) {
                    setProgressVisible(false);
                    showRequestFailure(errorCode, errorMsg);
                  }
                });
          }

          @Override
          public void onFail(int errorCode, String errorMsg) {
            // Code 1201 is not reported as an error because it leads to the retry dialog below.
            if (errorCode != 1201) {
              CrashReporter.reportClientError("loginMobileError", errorMsg);
            }
            // Returns once the fragment is detached or its view is gone, so no UI is touched after
            // teardown. The error report above has already run by then.
            if (!isAdded() || isRemoving() || getView() == null) {
              return;
            }
            // 1201：弹出提示，确认后带 isWaitProcessed=true 重新登录。
            if (errorCode == 1201) {
              setProgressVisible(false);
              FragmentUiManager.showHealthTipDialog(getActivity(), new CoolingOffFragment.CoolingOffListener() {
                    @Override
                    public void onRetry() {
                      doPhoneLogin(true);
                    }

                    @Override
                    public void onCancel() {}
                  });
              return;
            }
            setProgressVisible(false);
            // An empty message with a code below 1 becomes the generic failure text. For example,
            // (0, "") shows login_fail, while (5, "") passes the empty text to showRequestError.
            String msg =
                (TextUtils.isEmpty(errorMsg) && errorCode < 1)
                    ? getString(StringRes.renralix_game_sdk_login_fail)
                    : errorMsg;
            showRequestError(errorCode, msg);
          }
        });
  }

  /**
   * The URL joins the agreement type, the app id and the source channel from AppConfig. The page
   * title comes from titleRes.
   */
  private void openAgreementPage(String type, int titleRes) {
    Context context = getContext();
    if (context == null) {
      return;
    }
    String url =
        "https://pages.sdkvendor.example/"
            + type
            + "/"
            + AppConfig.getInstance().getAppId()
            + "/cn/?source_channel="
            + AppConfig.getInstance().getSourceChannel();
    CommonWebViewActivity.start(context, url, context.getString(titleRes));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Redraws the tick from the static flag, which other code can change while this screen is not
    // in front.
    refreshCheckedIcon(contentView);
  }

  /**
   * 点击标题时，若资源导入页可解析且已安装任一缓存包，则打开资源导入页。
   */
  private void openResourceApk() {
    Context context = getContext();
    if (context == null) {
      return;
    }
    // Both checks must pass: the action must resolve inside this package, and at least one cache
    // package must be installed.
    Intent intent = buildOpenResourceIntent(context);
    if (!canResolveIntent(context, intent)) {
      return;
    }
    if (!hasApkCache(context)) {
      return;
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Optional developer-only deep link is unavailable; ignore instead of crashing.
    }
  }

  /**
   * The shared flag is set even when no instance is alive, so the next screen draws it. The tick
   * is redrawn only when a live instance already has content.
   */
  public static void updateAgreementState(boolean isAgree) {
    agreementAccepted = isAgree;
    PhoneLoginFragment fragment =
        instanceRef != null ? instanceRef.get() : null;
    if (fragment == null || fragment.contentView == null) {
      return;
    }
    PhoneLoginFragment.invokeRefreshCheckedIcon(fragment, fragment.contentView);
  }

  @Override
  public void onContentDestroyed() {
    // Teardown. Timer.cancel stops this fragment's timer for good, and any later schedule on it
    // throws IllegalStateException, which the catch around schedule logs.
    if (authListener != null) {
      GameSDKImpl.get().getAccount().unregisterListener(authListener);
    }
    authButton = null;
    authReady = false;
    oneClickAllowed = false;
    if (countdownTask != null) {
      countdownTask.cancel();
    }
    countdownTimer.cancel();
    // Clears the reference only when it still points here, so a newer instance that replaced it is
    // kept.
    if (instanceRef != null && instanceRef.get() == this) {
      instanceRef = null;
    }
  }

  @Override
  public void onClick(View v) {
    // Shared handler for the code button and the title. Clicks on any other id do nothing.
    if (v.getId() == ViewIds.game_sdk_phone_code_get) {
      if (PhoneLoginFragment.this.isTapLoginBlocked()) {
        ToastUtils.show(PhoneLoginFragment.this.context, "请点击taptap渠道按钮登录");
      } else {
        requestSmsCode();
      }
    } else if (v.getId() == ViewIds.tvTilte) {
      openResourceApk();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only non-empty fields are written, under the same keys that createContent reads back.
    if (phoneInput != null) {
      String phone = phoneInput.getText().toString();
      if (phone.length() > 0) {
        outState.putString("PhoneNum", phone);
      }
    }
    if (verifyInput != null) {
      String code = verifyInput.getText().toString();
      if (code.length() > 0) {
        outState.putString("VerifyCode", code);
      }
    }
  }



  @Override
  protected boolean shouldCloseOnFailure() {
    return true;
  }

  /**
   * First attempt, with the wait flag off.
   */
  public void proceedPhoneLogin() {
    doPhoneLogin(false);
  }

  /**
   * 从"获取验证码"按钮触发：校验手机号 → 调用发送验证码 API → 启动 60s 倒计时。
   */
  public void requestSmsCode() {
    // Only the phone number is checked here. Focus moves to the code field before the request so
    // the user can start typing.
    String phone = phoneInput.getText().toString();
    if (TextUtils.isEmpty(phone) || !UrlEncoder.isPhoneNumber(phone)) {
      showToastResource(StringRes.renralix_game_sdk_phone_num_error);
      return;
    }
    phoneInput.clearFocus();
    verifyInput.requestFocus();
    setProgressVisible(true);
    AccountApi.sendSmsCode(phone, new ResponseCallback() {
      @Override
      public void onSuccess(String str) {
        // The task is kept in countdownTask so that it can cancel itself at zero and
        // onContentDestroyed can cancel it.
        PhoneLoginFragment.setCountdownTask(PhoneLoginFragment.this, new TimerTask() {
          private void updateCountdown() {
            if (PhoneLoginFragment.this.isInactive()) {
              return;
            }
            try {
              // Starting at 60, the ticks show 60, 59 and so on down to 1 with the button
              // disabled. The next tick finds 0: it restores the resend text and colour,
              // re-enables the button, resets to 60 and cancels, which makes 61 ticks over about
              // 60 seconds.
              if (countdownSeconds <= 0) {
                sendCodeView.setText("重新获取");
                sendCodeView.setTextColor(getContext().getResources().getColor(ColorIds.selteto_green_d1f69c_lm));
                sendCodeView.setEnabled(true);
                countdownSeconds = 60;
                countdownTask.cancel();
                return;
              }
              String template = getString(StringRes.renralix_game_sdk_sms_resend);
              sendCodeView.setText(String.format(template, countdownSeconds));
              sendCodeView.setTextColor(getContext().getResources().getColor(ColorIds.selteto_black_646e70_lm));
              sendCodeView.setEnabled(false);
              countdownSeconds -= 1;
            } catch (Exception e) {
              Logger.logUnhandled(e);
            }
          }

          public void run() {
            // The Timer runs on its own thread. Posting to the view's queue keeps every widget
            // change on the UI thread.
            getView().post(() -> updateCountdown());
          }
        });
        try {
          // No initial delay and a period of 1000 ms, so the first label appears at once.
          countdownTimer.schedule(countdownTask, 0, 1000);
        } catch (Exception e) {
          Logger.logUnhandled(e);
        }
        setProgressVisible(false);
      }

      @Override
      public void onFail(int errorCode, String errorMsg) {
        // Reported before the lifecycle check, so the failure is recorded even when the screen is
        // already gone.
        CrashReporter.reportClientError("sendSMSCodeError", errorMsg);
        if (!isAdded() || isRemoving() || getView() == null) {
          return;
        }
        String msg =
            (TextUtils.isEmpty(errorMsg) && errorCode < 1)
                ? getString(StringRes.renralix_game_sdk_login_fail)
                : errorMsg;
        setProgressVisible(false);
        showRequestError(errorCode, msg);
      }
    });
  }

  /**
   * 接入 tap_login shield 控制 taptap 渠道登录入口：
   * <ul>
   *   <li>非 taptap 渠道直接返回，不请求 shield；</li>
   *   <li>taptap 渠道先按屏蔽处理、发起 shield 查询，按查询结果设置屏蔽状态；</li>
   *   <li>shield 查询失败按屏蔽处理。</li>
   * </ul>
   */
  private void setupTapLogin(OtherLoginLayout layout) {
    if (layout == null) {
      return;
    }
    if (!isTaptapChannel()) {
      return;
    }
    // The entry starts shielded before the query, so it stays hidden until an answer arrives. The
    // callbacks drop answers when the fragment is inactive, the view is gone or the layout was
    // replaced.
    layout.setTapLoginShielded(true);
    refreshInputState();
    OtherLoginLayout target = layout;
    ShieldConfigManager.getInstance().checkShield("tap_login", new ShieldConfigManager.ShieldCallback() {
          @Override
          public void onResult(boolean shielded) {
            if (PhoneLoginFragment.this.isInactive() || PhoneLoginFragment.getContentView(PhoneLoginFragment.this) == null) {
              return;
            }
            if (PhoneLoginFragment.getOtherLoginLayout(PhoneLoginFragment.this) != target) {
              return;
            }
            target.setTapLoginShielded(shielded);
            PhoneLoginFragment.refreshInputStateOf(PhoneLoginFragment.this);
          }

          @Override
          public void onFail(int errorCode, String errorMsg) {
            Logger.warn("PhoneLoginFragment", "tap_login shield query failed: code=" + errorCode + ", msg=" + errorMsg);
            if (PhoneLoginFragment.this.isInactive() || PhoneLoginFragment.getContentView(PhoneLoginFragment.this) == null) {
              return;
            }
            if (PhoneLoginFragment.getOtherLoginLayout(PhoneLoginFragment.this) != target) {
              return;
            }
            target.setTapLoginShielded(true);
            PhoneLoginFragment.refreshInputStateOf(PhoneLoginFragment.this);
          }
        });
  }

  /** 一键登录入口接入 mobile_one_click_login shield 控制可见性；shield 失败按屏蔽处理。 */
  private void setupOneClickLogin(TextView target) {
    // Starts hidden. A shield answer of false allows the button, while true or a failed query
    // keeps it hidden. The button still appears only if the account listener has also reported
    // ready.
    oneClickAllowed = false;
    updateSubmitVisibility();
    TextView locked = target;
    ShieldConfigManager.getInstance().checkShield("mobile_one_click_login", new ShieldConfigManager.ShieldCallback() {
          @Override
          public void onResult(boolean shielded) {
            if (PhoneLoginFragment.this.isInactive() || PhoneLoginFragment.getContentView(PhoneLoginFragment.this) == null) {
              return;
            }
            // Compared with the captured button, which onContentDestroyed nulls, so an answer
            // after teardown or re-inflation is dropped.
            if (PhoneLoginFragment.getAuthButton(PhoneLoginFragment.this) != locked) {
              return;
            }
            PhoneLoginFragment.setOneClickAllowed(PhoneLoginFragment.this, !shielded);
            PhoneLoginFragment.invokeUpdateSubmitVisibility(PhoneLoginFragment.this);
          }

          @Override
          public void onFail(int errorCode, String errorMsg) {
            Logger.warn("PhoneLoginFragment", "mobile_one_click_login shield query failed: code=" + errorCode + ", msg=" + errorMsg);
            if (PhoneLoginFragment.this.isInactive() || PhoneLoginFragment.getContentView(PhoneLoginFragment.this) == null) {
              return;
            }
            if (PhoneLoginFragment.getAuthButton(PhoneLoginFragment.this) != locked) {
              return;
            }
            PhoneLoginFragment.setOneClickAllowed(PhoneLoginFragment.this, false);
            PhoneLoginFragment.invokeUpdateSubmitVisibility(PhoneLoginFragment.this);
          }
        });
  }

  /** 渠道判定：source_channel 含 taptap */
  private boolean isTaptapChannel() {
    // Substring match, so any source_channel containing the marker counts. Null or empty never
    // matches.
    String channel = AppConfig.getInstance().getSourceChannel();
    return !TextUtils.isEmpty(channel) && channel.contains("taptap");
  }

  /**
   * "获取验证码"按钮颜色监听：手机号格式合法时改绿色，否则灰色。
   */
  class ButtonColorWatcher implements TextWatcher {
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Looks the button up from rootView on each change. It takes the colour the countdown uses
     * when re-enabled only for a number UrlEncoder.isPhoneNumber accepts, otherwise the
     * countdown's disabled colour. Enabled state is not touched.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      ClickableText retrieveSMSCode = rootView.findViewById(ViewIds.game_sdk_phone_code_get);
      String phone = getPhoneInput(PhoneLoginFragment.this).getText().toString();
      if (UrlEncoder.isPhoneNumber(phone)) {
        retrieveSMSCode.setTextColor(rootView.getResources().getColor(ColorIds.selteto_green_d1f69c_lm));
        return;
      }
      retrieveSMSCode.setTextColor(rootView.getResources().getColor(ColorIds.selteto_black_646e70_lm));
    }

    public void afterTextChanged(Editable s) {}
  }

  /**
   * Static forwarders and accessors through which the anonymous and inner classes reach private
   * members of a given instance.
   */
  static boolean checkTapBlocked(PhoneLoginFragment that) {
    return that.isTapLoginBlocked();
  }
  static void invokeSubmit(PhoneLoginFragment that) {
    that.submitPhoneLogin();
  }
  static void invokeUpdateSubmitVisibility(PhoneLoginFragment that) {
    that.updateSubmitVisibility();
  }
  static void invokeRefreshCheckedIcon(PhoneLoginFragment that, View contentView) {
    that.refreshCheckedIcon(contentView);
  }
  static void invokeDoPhoneLogin(PhoneLoginFragment that, boolean flag) {
    that.doPhoneLogin(flag);
  }
  static void invokeOpenAgreementPage(PhoneLoginFragment that, String type, int titleRes) {
    that.openAgreementPage(type, titleRes);
  }
  static TextView getAuthButton(PhoneLoginFragment that) { return that.authButton; }
  static ClickableText getSendCodeView(PhoneLoginFragment that) { return that.sendCodeView; }
  static OtherLoginLayout getOtherLoginLayout(PhoneLoginFragment that) { return that.otherLoginLayout; }
  static EditText getPhoneInput(PhoneLoginFragment that) { return that.phoneInput; }
  static View getRootView(PhoneLoginFragment that) { return that.rootView; }
  static int getCountdownSeconds(PhoneLoginFragment that) { return that.countdownSeconds; }
  static void setCountdownSeconds(PhoneLoginFragment that, int seconds) { that.countdownSeconds = seconds; }
  /**
   * Must be set before countdownTimer.schedule, since the task cancels itself through this field.
   */
  static void setCountdownTask(PhoneLoginFragment that, TimerTask task) { that.countdownTask = task; }
  static TimerTask getCountdownTask(PhoneLoginFragment that) { return that.countdownTask; }
  static EditText getVerifyInput(PhoneLoginFragment that) { return that.verifyInput; }
  static View getContentView(PhoneLoginFragment that) { return that.contentView; }
  static Timer getCountdownTimer(PhoneLoginFragment that) { return that.countdownTimer; }
  static void setOneClickAllowed(PhoneLoginFragment that, boolean value) { that.oneClickAllowed = value; }
  static void refreshInputStateOf(PhoneLoginFragment that) { that.refreshInputState(); }

}
