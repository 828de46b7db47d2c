/*
 * Drives one-tap phone-number login on OneKeyLoginManager as an AccountProvider. login checks a
 * shield config, then startLoginFlow makes sure the SDK is initialized, that a number pre-fetch
 * (PreLoginTask) has succeeded, and opens the authorization page. The token it yields goes to
 * AccountApi.rapidAuthLogin, and the parsed UserInfo goes to the caller. Flags such as loginBusy,
 * authOpening, authShowing, preLoginRunning and coolingDown are shared by every step and used on
 * the main thread; login and init repost themselves there. Failures fall back to another login
 * page, and a cooling-off server reply can rerun the flow in reactivation mode.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvetia.sdk.OneKeyLoginManager;
import com.zalvetia.sdk.listener.ActionListener;
import com.zalvetia.sdk.listener.LoginActivityStatusListener;
import com.zalvetia.sdk.listener.OneKeyLoginListener;
import com.zalvetia.sdk.listener.OpenLoginAuthListener;
import com.zalvetia.sdk.listener.PricacyOnClickListener;
import com.zalvetia.sdk.tool.LoginUIConfig;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.RealNameUtils;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import com.renralix.gamesdk.ui.ConfirmClickListener;
import com.renralix.gamesdk.ui.GameWindowManager;
import com.renralix.gamesdk.ui.PhoneLoginFragment;
import com.renralix.gamesdk.ui.WebViewActivity;
import com.selteto.ui.loginlayout.NewOtherLoginLayout;
import com.selteto.ui.manager.FragmentUiManager;

import app.cps.CrashReporter;
import app.cps.JsonHelper;
import app.cps.ShieldConfigManager;
import app.cps.WindowUtils;

import app.account.BackKeyListener;
import app.account.ActivityUtils;
import app.account.AppConfig;
import app.account.SdkManager;

import app.login.type.LoginTypeRegistry;

import app.res.dimen.DimenIds;

import app.res2.Callback;
import app.res2.DrawableIds;
import app.res2.LayoutRes;
import app.res2.ViewIds;

import agreement.ui.CoolingOffFragment;

import dialogs.ScreenScaler;

import http.ResponseCallback;

import log.Logger;

import model.AccountRecord;
import model.AgreementItem;
import model.LoginTypeInfo;
import model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhoneQuickAccount implements AccountProvider {
	/**
	 * Guards only the swaps of preLoginTask and its callback in startPreLogin. The other fields
	 * are unsynchronized and depend on main-thread access.
	 */
	private final Object lock = new Object();
	/**
	 * The single live pre-fetch task. PreLoginTask.run and finishPreLogin do nothing for a task
	 * that is no longer this one, so replacing it retires the old task's late callbacks.
	 */
	private PreLoginTask preLoginTask;
	private boolean preLoginRunning;
	/**
	 * Set when a pre-fetch was asked for while the auth page was open or opening. The page's
	 * destroy handler then reposts the pending task.
	 */
	private boolean waitingForLogin;
	/**
	 * Re-entry guard for login. It is cleared by the wrapped callback, when the auth page is
	 * created, and by resetState outside cooling-off.
	 */
	private boolean loginBusy;
	private boolean authShowing;
	/**
	 * authOpening lasts from openLoginAuth until its status callback or page creation. authShowing
	 * lasts from page creation until its destruction.
	 */
	private boolean authOpening;
	/**
	 * True while an account is being reactivated after the cooling-off dialog. It makes
	 * startLoginFlow wait for the old page, skip the 500 ms reopen guard and always pre-fetch
	 * again. It also enables the automatic login click and routes failures to failReactivate.
	 */
	private boolean coolingDown;
	/**
	 * Makes the simulated login click happen at most once per reactivation.
	 */
	private boolean autoLoginTriggered;
	private boolean initDone;
	private boolean initializing;
	private Boolean privacyChecked = Boolean.FALSE;
	/**
	 * When this and ignoreCancel are both false, destroying the auth page logs the account out. It
	 * is package-visible so ChannelLoginCallback can set it.
	 */
	boolean authFinished;
	/**
	 * Set by finishAuthPage(true) so that a deliberate close is not treated as a cancel, and reset
	 * in onActivityDestroyed.
	 */
	private boolean ignoreCancel;
	/**
	 * Limits logoutAccount to one call per auth round. startLoginFlow resets it.
	 */
	private boolean logoutCalled;
	/**
	 * Counts 100 ms waits for a still-open auth page during reactivation. The limit is 15.
	 */
	private int retryCount;
	private int loginAttempts;
	private long loginStartMs;
	/**
	 * Set when the action listener reports type 3 code 1. It stays 0 until then, so the token
	 * callback's cost is logged as -1.
	 */
	private long authStartMs;
	/**
	 * Wall-clock time of the last openLoginAuth, checked by the 500 ms reopen guard.
	 */
	private long lastAuthMs;
	private String appKey = "";
	/**
	 * Bumped on each real init attempt. Result and timeout handlers carry the value they started
	 * with and are dropped once it differs.
	 */
	private int initGeneration;
	/**
	 * The auth page activity itself, set on its creation. hostActivityRef instead weakly holds the
	 * game activity given to startLoginFlow. resetState clears both.
	 */
	private Activity hostActivity;
	private WeakReference<Activity> hostActivityRef;
	/**
	 * init callbacks queued while an initialization is in progress. All of them are completed
	 * together in handleInitResult.
	 */
	private final List<Callback<Void>> pendingCallbacks = new ArrayList<>();

	/**
	 * Action to run once the auth page is destroyed. runAfterAuthClosed sets it, and
	 * onActivityDestroyed takes it and posts it after resetState.
	 */
	private Runnable resumeRunnable;

	/**
	 * Shared by every instance. Only changes are pushed to AuthStateListener objects.
	 */
	private static volatile boolean preLoginReady;
	private static final List<AuthStateListener> stateListeners = new ArrayList<>();
	private CheckBox privacyCheckBox;
	/**
	 * Message shown once by showLoginFallback after the switch to another login page.
	 */
	private String pendingToast;

	public interface AuthStateListener {
		void onStateChanged(boolean ready);
	}

	public static void setPreLoginReady(boolean ready) {
		// Notifies only on an actual change, so repeated calls with the same value stay silent.
		if (preLoginReady != ready) {
			preLoginReady = ready;
			notifyStateListeners(ready);
		}
	}

	public static void addStateListener(AuthStateListener listener) {
		synchronized (stateListeners) {
			if (!stateListeners.contains(listener)) {
				stateListeners.add(listener);
			}
		}
		// The new listener gets the current value at once on the calling thread. Later changes
		// reach it through the main handler.
		listener.onStateChanged(preLoginReady);
	}

	public static void removeStateListener(AuthStateListener listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}

	private static void notifyStateListeners(boolean ready) {
		final List<AuthStateListener> snapshot;
		synchronized (stateListeners) {
			// Copies the list under the lock, so listeners run without holding it and may add or
			// remove themselves during dispatch.
			snapshot = new ArrayList<>(stateListeners);
		}
		SdkManager.getMainHandler().post(() -> {
			for (AuthStateListener listener : snapshot) {
				listener.onStateChanged(ready);
			}
		});
	}

	public interface EmptyCallback {
	}

	static EmptyCallback getNullCallback() {
		return null;
	}

	/**
	 * One phone-number pre-fetch attempt. It ends exactly once through finishPreLogin, from the
	 * SDK result, a thrown exception or the 15 s timeout, whichever comes first. The finished flag
	 * and the preLoginTask identity check drop the rest.
	 */
	class PreLoginTask implements Runnable {
		private long startMs;
		private boolean finished;
		public Callback<Void> callback;
		private Runnable timeoutTask;

		@Override
		public void run() {
			// The destroy handler may repost this task. These checks stop a retired, finished or
			// already-running task from calling the SDK again.
			if (preLoginTask != this || preLoginRunning || finished) {
				return;
			}
			// 授权页未关闭时先等待，关闭后再取号
			if (authShowing || authOpening) {
				// The task stays in preLoginTask with preLoginRunning still false, so the repost
				// from onActivityDestroyed passes the guard above and proceeds.
				waitingForLogin = true;
				logState("预取号等待授权页关闭", "");
				return;
			}
			waitingForLogin = false;
			preLoginRunning = true;
			startMs = SystemClock.elapsedRealtime();
			logState("预取号开始", "");
			timeoutTask = () -> onPreLoginTimeout();
			// 15000 ms limit. finishPreLogin removes this timeout on a real result, and if the
			// timeout fires first, the later SDK result is dropped as finished.
			SdkManager.getMainHandler().postDelayed(timeoutTask, 15000);
			try {
				// The SDK callback's thread is not assumed. postPreLoginResult moves handling onto
				// the main handler, where the shared flags are used.
				OneKeyLoginManager.getInstance().getPhoneInfo((code, result) -> postPreLoginResult(code, result));
			} catch (Exception e) {
				// A synchronous failure is also posted, and the pending timeout is removed there
				// by finishPreLogin.
				SdkManager.getMainHandler().post(() -> onPreLoginError(e));
			}
		}

		private void postPreLoginResult(int code, String result) {
			SdkManager.getMainHandler().post(() -> onPreLoginResult(code, result));
		}

		private void onPreLoginTimeout() {
			finishPreLogin(-1, "预取号等待超时");
		}

		private void onPreLoginResult(int code, String result) {
			finishPreLogin(code, result);
		}

		private void onPreLoginError(Exception e) {
			finishPreLogin(-1, "预取号调用异常:" + e.getClass().getSimpleName());
		}

		private void finishPreLogin(int code, String result) {
			// 过期或重复的回调直接丢弃
			if (finished || preLoginTask != this) {
				logState("忽略过期预取号回调", "code=" + code);
				return;
			}
			finished = true;
			SdkManager.getMainHandler().removeCallbacks(timeoutTask);
			logAuthResult("预取号结束", code, result, startMs);
			// Only code 1022 counts as success. Any other code is logged and reported, and the
			// callback gets that code and result.
			boolean success = code == 1022;
			if (!success) {
				Logger.error("PhoneQuickAccount", "号码认证预取号失败: code=" + code + ", result=" + result);
				CrashReporter.reportClientError("TXLoginOauthSDK_PreLoginFail", "code=" + code + ", result=" + result);
			}
			preLoginRunning = false;
			waitingForLogin = false;
			// Cleared before notifying, so a callback that calls startPreLogin builds a fresh
			// task. setPreLoginReady runs first so the callback already sees the new readiness.
			preLoginTask = null;
			setPreLoginReady(success);
			if (callback != null) {
				if (success) {
					callback.onSuccess(null);
				} else {
					callback.onFailure(code, result);
				}
			}
		}
	}

	@Override
	public void login(Activity activity, Callback<UserInfo> callback) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Off the main thread the call is reposted and returns at once. The re-entry guard
			// below then runs on the main thread.
			SdkManager.getMainHandler().post(() -> loginOnMainThread(activity, callback));
		} else {
			// 主流程重入直接忽略，避免连续点击重复启动预取号或授权页
			if (loginBusy || authShowing || authOpening) {
				// A tap while a login is starting or the page is opening or showing is ignored,
				// and the callback is never called.
				logState("忽略重复登录入口", "");
				return;
			}
			loginBusy = true;
			// The attempt number and start time are printed in every logState trace line for this
			// login.
			loginAttempts++;
			loginStartMs = SystemClock.elapsedRealtime();
			logState("登录入口", "");
			// The shield check is asynchronous, so the activity is held weakly until it answers.
			WeakReference<Activity> activityRef = new WeakReference<>(activity);
			// Clears loginBusy before forwarding either outcome to the caller.
			Callback<UserInfo> wrapped = new Callback<UserInfo>() {
				@Override
				public void onFailure(int code, String message) {
					loginBusy = false;
					logState("登录准备失败", "code=" + code);
					callback.onFailure(code, message);
				}

				@Override
				public void onSuccess(UserInfo userInfo) {
					loginBusy = false;
					logState("登录成功回调", "");
					callback.onSuccess(userInfo);
				}
			};
			long shieldStartMs = SystemClock.elapsedRealtime();
			// A shielded result or a failed query both clear loginBusy and show the phone login
			// page instead. The caller's callback is not called on those paths.
			ShieldConfigManager.getInstance().checkShield("mobile_one_click_login", new ShieldConfigManager.ShieldCallback() {
				@Override
				public void onResult(boolean isShielded) {
					logState("屏蔽配置完成", "shielded=" + isShielded + ", costMs=" + (SystemClock.elapsedRealtime() - shieldStartMs));
					if (isShielded) {
						// 号码认证被屏蔽后展示手机登录页，不继续号码认证登录
						loginBusy = false;
						switchLoginType("Phone");
					} else {
						// If the activity was collected meanwhile, startLoginFlow gets null and
						// fails the login with 500 at its first check.
						Activity refActivity = activityRef.get();
						startLoginFlow(refActivity, wrapped);
					}
				}

				@Override
				public void onFail(int code, String msg) {
					logState("屏蔽配置失败并降级", "code=" + code);
					loginBusy = false;
					switchLoginType("Phone");
				}
			});
		}
	}

	private void loginOnMainThread(Activity activity, Callback<UserInfo> callback) {
		login(activity, callback);
	}

	private void startLoginFlow(Activity activity, Callback<UserInfo> callback) {
		// 宿主 Activity 已失效时不能继续拉授权页，直接走失败回调
		if (!ActivityUtils.isValid(activity)) {
			// Each gate below either fails through failLogin, silently clears loginBusy, or defers
			// and re-enters this method, in this order: host, app id, open page, reopen guard,
			// init, then pre-fetch or open.
			logState("登录宿主失效", "");
			Logger.warn("PhoneQuickAccount", "宿主 Activity 已失效，取消拉起号码认证授权页");
			failLogin(callback, 500, "登录宿主失效");
			return;
		}
		if (TextUtils.isEmpty(AppConfig.getInstance().getLocalPhoneAppId())) {
			// A missing local app id fails the login with 500 before any SDK call.
			logState("号码认证配置缺失", "");
			failLogin(callback, 500, "号码认证配置缺失");
			return;
		}
		// 授权页仍在显示时，冷静期内等待其释放后重试
		Activity authActivity = OneKeyLoginManager.getInstance().getAuthActivity();
		if (authShowing || ActivityUtils.isValid(authActivity)) {
			// In cooling-off this retries every 100 ms up to 15 times, about 1.5 s, for the old
			// page to go, then gives up through failReactivate. Outside cooling-off it clears
			// loginBusy without calling the callback.
			if (coolingDown && retryCount < 15) {
				retryCount++;
				logState("重新激活等待授权页释放", "retry=" + retryCount);
				SdkManager.getMainHandler().postDelayed(() -> retryStartLogin(activity, callback), 100);
			} else {
				if (coolingDown) {
					failReactivate("授权页未释放", callback);
				}
				loginBusy = false;
			}
			return;
		}
		// The page is gone, so the retry budget starts fresh for the next wait.
		retryCount = 0;
		// Outside cooling-off, a second open within 500 ms of the last openLoginAuth is dropped
		// silently. Reactivation sets lastAuthMs to 0 and skips this test anyway.
		if (!coolingDown
				&& System.currentTimeMillis() - lastAuthMs < 500) {
			loginBusy = false;
			return;
		}
		if (!initDone) {
			// handleInitResult calls onSuccess even when init failed, so the callback below checks
			// initDone again. On success it re-enters this method so every gate runs again.
			logState("登录等待初始化", "");
			WeakReference<Activity> activityRef = new WeakReference<>(activity);
			init(activity, new Callback<Void>() {
				@Override
				public void onSuccess(Void unused) {
					if (!initDone) {
						failLogin(callback, 500, "初始化未成功");
						return;
					}
					startLoginFlow(activityRef.get(), callback);
				}

				@Override
				public void onFailure(int code, String message) {
					failLogin(callback, 500, "初始化失败");
				}
			});
			return;
		}
		// 本轮授权页生命周期回调需要重新登记
		authFinished = false;
		// ignoreCancel, logoutCalled and resumeRunnable belong to one auth round and are cleared
		// here, before the page-status listener is registered and the page is opened.
		ignoreCancel = false;
		logoutCalled = false;
		resumeRunnable = null;
		// Stores the activity in hostActivityRef and registers the page-status listener.
		// resetState removes that listener, so every round needs this.
		registerAuthPageListener(activity);
		authStartMs = 0;
		// In cooling-off the pre-fetch is always redone, since reactivation cleared preLoginReady,
		// and the page opens only after it succeeds.
		Logger.info("PhoneQuickAccount", "PreLogin Stated: " + preLoginReady);
		// 预取号已就绪时直接打开授权页，否则先预取号
		if (!coolingDown && preLoginReady && !preLoginRunning) {
			JsonHelper jsonHelper = new JsonHelper();
			jsonHelper.putBoolean("init_success", initDone);
			jsonHelper.putBoolean("pre_login_success", preLoginReady);
			GameSDKImpl.trackEvent("renralix_phone_quick_show", jsonHelper);
			openAuthPageAndLogin(activity, callback);
		} else {
			// The guide stays up while the pre-fetch runs, and both outcomes dismiss it.
			GameWindowManager.showGuideOnMainThread();
			startPreLogin(new Callback<Void>() {
				@Override
				public void onSuccess(Void unusedResult) {
					GameWindowManager.dismissGuideAsync();
					// Uses the weakly held host from registerAuthPageListener. A host that has
					// gone invalid makes readiness false, clears state and fails the login with
					// 501.
					Activity preActivity = getRefActivity();
					if (preActivity == null) {
						setPreLoginReady(false);
						resetState();
						failLogin(callback, 501, "预取号后宿主失效");
						return;
					}
					// Skips opening if a page appeared while the pre-fetch ran.
					if (!authShowing) {
						openAuthPageAndLogin(preActivity, callback);
					}
				}

				@Override
				public void onFailure(int code, String message) {
					GameWindowManager.dismissGuideAsync();
					// A failed pre-fetch clears page flags and library listeners before failing
					// the login with 501.
					resetState();
					failLogin(callback, 501, "预取号失败");
				}
			});
		}
	}

	private void openAuthPageAndLogin(Activity activity, Callback<UserInfo> callback) {
		GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
		OneKeyLoginManager oneKeyLoginManager = OneKeyLoginManager.getInstance();
		// 运营商查询使用 Application Context
		Context applicationContext = activity.getApplicationContext();
		// Action and privacy listeners and the theme are set before openLoginAuth, and the open is
		// stamped for the 500 ms reopen guard.
		initOneKeyListeners();
		oneKeyLoginManager.setAuthThemeConfig(buildAuthUiConfig(activity), null);
		lastAuthMs = System.currentTimeMillis();
		authOpening = true;
		long openStartMs = SystemClock.elapsedRealtime();
		logState("授权页拉起开始", "");
		oneKeyLoginManager.openLoginAuth(false, new OpenLoginAuthListener() {
			@Override
			public void getOpenLoginAuthStatus(int code, String result) {
				logAuthResult("授权页拉起回调", code, result, openStartMs);
				authOpening = false;
				// Code 1000 means the page opened. scheduleAutoLogin only acts during cooling-off,
				// and the token listener then carries the login forward.
				if (code == 1000) {
					Logger.info("PhoneQuickAccount", "号码认证授权页拉起成功");
					scheduleAutoLogin();
					return;
				}
				Logger.error("PhoneQuickAccount", "号码认证授权页拉起失败: code=" + code + ", result=" + result);
				CrashReporter.reportClientError("TXLoginOauthSDK_loginWithViewFail", "code=" + code + ", result=" + result);
				oneKeyLoginManager.setLoadingVisibility(false);
				GameWindowManager.dismissGuideAsync();
				authFinished = true;
				// Any other code: if a page is nevertheless visible, it is closed and the phone
				// page shown with a pending toast. Otherwise the state is cleared, the phone
				// register page is shown directly and a background pre-fetch starts. The caller's
				// callback is not called on either path.
				Activity currentActivity = oneKeyLoginManager.getAuthActivity();
				boolean authVisible = authShowing || ActivityUtils.isValid(currentActivity);
				coolingDown = false;
				if (authVisible) {
					String message = parseErrorMessage(result);
					if (!TextUtils.isEmpty(message)) {
						setPendingToastText(message);
					}
					switchLoginType("Phone");
					return;
				}
				logState("授权页未拉起，静默降级短信登录", "code=" + code);
				// Readiness is dropped so the next login pre-fetches instead of reusing the old
				// one.
				setPreLoginReady(false);
				ignoreCancel = false;
				resumeRunnable = null;
				resetState();
				gameWindowManager.showPhoneQuickRegister(null);
				startPreLogin(null);
			}
		}, new OneKeyLoginListener() {
			@Override
			public void getOneKeyLoginStatus(int code, String result) {
				logAuthResult("Token回调", code, result, authStartMs);
				// Only code 1000 with a non-empty token submits a login. Code 1000 without a token
				// falls through to the general failure branch at the end.
				if (code == 1000) {
					String token = parseTokenFromJson(result);
					if (!TextUtils.isEmpty(token)) {
						String carrierType = getCarrierType(applicationContext);
						// None of the three recognized operator codes matched, so the page is
						// closed and the phone page shown with a pending toast instead of
						// submitting.
						if ("unknown".equals(carrierType)) {
							coolingDown = false;
							oneKeyLoginManager.setLoadingVisibility(false);
							GameWindowManager.dismissGuideAsync();
							CrashReporter.reportClientError("TXLoginOauthSDK_loginWithViewFail", "未知运营商: "
									+ oneKeyLoginManager.getOperatorType(applicationContext));
							setPendingToastText("当前运营商暂不支持一键登录");
							switchLoginType("Phone");
							return;
						}
						// Captures cooling-off before clearing it, so the server request is sent
						// as a reactivation.
						boolean shouldReactivate = coolingDown;
						coolingDown = false;
						authFinished = true;
						submitPhoneLogin(carrierType, token, shouldReactivate, callback);
						return;
					}
				}
				// Code 1011 marks the round finished, logs out once, and closes the page without
				// ignoreCancel. Since authFinished is true, the destroy handler does not log out
				// again.
				if (code == 1011) {
					coolingDown = false;
					authFinished = true;
					logoutAccount();
					finishAuthPage(false);
					return;
				}
				// Other codes leave authFinished false, but switchLoginType closes a visible page
				// with ignoreCancel set, so the destroy handler still skips its logout.
				coolingDown = false;
				authFinished = false;
				CrashReporter.reportClientError("TXLoginOauthSDK_loginWithViewFail", "code=" + code + ", result=" + result);
				oneKeyLoginManager.setLoadingVisibility(false);
				GameWindowManager.dismissGuideAsync();
				Logger.error("PhoneQuickAccount", "号码认证 Token 获取失败: code=" + code + ", result=" + result);
				String message = parseErrorMessage(result);
				setPendingToastText(TextUtils.isEmpty(message) ? "登录失败" : message);
				switchLoginType("Phone");
			}
		});
	}

	private void scheduleAutoLogin() {
		// Called when the page opens and again when its layout is refreshed. The 300 ms delayed
		// click is skipped outside cooling-off or once it has already fired.
		if (!coolingDown || autoLoginTriggered) {
			return;
		}
		// 冷静期重新激活时，授权页拉起后延迟自动点击登录
		SdkManager.getMainHandler().postDelayed(this::autoLoginAfterReactivate, 300);
	}

	private void autoLoginAfterReactivate() {
		// Checked again after the delay, since the page or the reactivation may have ended
		// meanwhile.
		if (!coolingDown || autoLoginTriggered || !authShowing) {
			return;
		}
		autoLoginTriggered = true;
		OneKeyLoginManager oneKeyLoginManager = OneKeyLoginManager.getInstance();
		// 重新激活时自动勾选协议并模拟点击登录
		oneKeyLoginManager.setCheckBoxValue(true);
		// The agreement is marked accepted in the library checkbox, this field and
		// PhoneLoginFragment. Then the loading view shows and login is clicked; the token callback
		// sees coolingDown still true and submits a reactivation.
		privacyChecked = Boolean.TRUE;
		PhoneLoginFragment.updateAgreementState(true);
		oneKeyLoginManager.setLoadingVisibility(true);
		GameWindowManager.showGuideOnMainThread();
		logState("冷静期重新激活自动点击登录", "");
		oneKeyLoginManager.performLoginClick();
	}

	private void switchLoginType(String key) {
		// Phone, Password and Guest are shown locally. Any other type goes through the account's
		// loginWithAccountType with a ChannelLoginCallback.
		logState("切换登录方式", "type=" + key);
		if ("Phone".equals(key)
				|| "Password".equals(key)
				|| "Guest".equals(key)) {
			Activity authActivity = OneKeyLoginManager.getInstance().getAuthActivity();
			// With the page still open, the fallback waits until some other activity resumes after
			// the page closes. finishAuthPage(true) sets ignoreCancel so the close does not log
			// out.
			if (authShowing || ActivityUtils.isValid(authActivity)) {
				BackKeyListener listener = new BackKeyListener() {
					@Override
					public void onActivityResumed(Activity activity) {
						// Resumes of the auth page itself are skipped. The listener unregisters
						// itself on the first other resume, so the fallback appears once.
						if (isAuthPageActivity(activity)) {
							return;
						}
						SdkManager.getInstance().unregisterListener(this);
						showLoginFallback(key);
					}
				};
				SdkManager.getInstance().registerListener(listener);
				finishAuthPage(true);
				return;
			}
			showLoginFallback(key);
			return;
		}
		showAccountLoginOf(SdkManager.getInstance().getModuleManager().getCurrentActivity(), key);
	}

	private void showAccountLoginOf(Activity activity, String type) {
		// The guide shown here is dismissed by ChannelLoginCallback or AuthCodeCallback.
		GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
		GameWindowManager.showGuideOnMainThread();
		GameSDKImpl.get().getAccount().loginWithAccountType(activity, type, new ChannelLoginCallback(this, type, gameWindowManager));
	}

	private boolean openProtocolPage(String title, String url) {
		// Returns false when there is no URL or no top activity, so the caller can use the
		// library's own protocol screen.
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		// Prefers the auth page activity when it is still valid, then the current activity.
		Activity activity = ActivityUtils.isValid(hostActivity) ? hostActivity
				: SdkManager.getInstance().getModuleManager().getCurrentActivity();
		Activity currentActivity = SdkManager.getInstance().getModuleManager().getTopActivity(activity);
		if (currentActivity == null) {
			return false;
		}
		WebViewActivity.createForAuthProtocol(currentActivity, url, title);
		return true;
	}

	private boolean isAuthPageActivity(Activity activity) {
		// Matches the library's current auth activity or any class in the login library's view
		// package, so related library screens also count as the auth page.
		if (activity == null) {
			return false;
		}
		return activity == OneKeyLoginManager.getInstance().getAuthActivity()
				|| activity.getClass().getName().startsWith("com.zalvetia.sdk.view.");
	}

	private void adjustAgreementLayout(TextView tvProtocol, View protocolLayout, View authLayout) {
		// Runs only while both views are attached, since positions are meaningless before that.
		if (tvProtocol.getWindowToken() == null || protocolLayout.getWindowToken() == null) {
			return;
		}
		adjustOtherLoginPosition(authLayout);
	}

	private void adjustOtherLoginPosition(View authLayout) {
		View otherLogin = authLayout.findViewById(ViewIds.game_sdk_phone_quick_other);
		View protocolLayout = findAgreementView();
		// Only a visible "other login" row needs moving, and only when the agreement block was
		// found through the privacy checkbox.
		if (otherLogin == null || otherLogin.getVisibility() != View.VISIBLE || protocolLayout == null) {
			return;
		}
		// Posted so positions are measured after the pending layout pass.
		protocolLayout.post(() -> alignViewAboveAnchor(otherLogin, protocolLayout));
	}

	private static void alignViewAboveAnchor(View bottomView, View anchorView) {
		if (bottomView.getWindowToken() == null || anchorView.getWindowToken() == null) {
			return;
		}
		// Example at 2 px per dp: anchor top 600, height 40 gives expectedTop 648. A bottom view
		// at 630 gives diff 18. With bottomMargin 20, collapsible is 12, so the margin becomes 8
		// and translationY takes the remaining 6.
		int[] anchorLocation = new int[2];
		int[] bottomLocation = new int[2];
		anchorView.getLocationOnScreen(anchorLocation);
		bottomView.getLocationOnScreen(bottomLocation);
		int expectedTop = anchorLocation[1] + anchorView.getHeight() + SdkUtils.dpToPx(4);
		// 其他登录方式与协议区重叠的高度
		int diff = expectedTop - bottomLocation[1];
		// No overlap means nothing to change, and no layout pass is forced.
		if (diff <= 0) {
			return;
		}
		if (bottomView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
			// 先收缩超出 4dp 的下边距，剩余部分再用平移补足
			int collapsible = Math.max(0, params.bottomMargin - SdkUtils.dpToPx(4));
			// The margin never drops below 4 dp, and any overlap beyond what it can absorb goes to
			// translation.
			int marginDelta = Math.min(collapsible, diff);
			if (marginDelta > 0) {
				params.bottomMargin -= marginDelta;
				bottomView.setLayoutParams(params);
				diff -= marginDelta;
			}
		}
		if (diff > 0) {
			bottomView.setTranslationY(diff);
		}
	}

	private void failReactivate(String reason, Callback<UserInfo> callback) {
		// Ends reactivation. A still-open page is closed with authFinished and ignoreCancel set,
		// so no logout happens. Then a toast shows and the callback, if present, gets 501.
		logState("冷静期重新激活失败", "reason=" + reason);
		// 重置冷静期重新激活状态
		coolingDown = false;
		autoLoginTriggered = false;
		retryCount = 0;
		GameWindowManager.dismissGuideAsync();
		OneKeyLoginManager.getInstance().setLoadingVisibility(false);
		Logger.warn("PhoneQuickAccount", "冷静期重新激活失败: " + reason);
		Activity authActivity = OneKeyLoginManager.getInstance().getAuthActivity();
		if (authShowing || ActivityUtils.isValid(authActivity)) {
			// 授权页仍打开时将其关闭
			authFinished = true;
			finishAuthPage(true);
		} else {
			authFinished = false;
		}
		GameSDKImpl.get().getGameWindowManager().showToastMessage("重新激活失败，请重试");
		if (callback != null) {
			callback.onFailure(501, "重新激活失败，请重试");
		}
	}

	private String parseErrorMessage(String result) {
		try {
			new JSONObject(result).optString("message");
			return "登录失败";
		} catch (Exception e) {
			return "";
		}
	}

	private String parseTokenFromJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// optString yields an empty string when the token key is missing. Non-JSON input, null
			// included, is logged and also yields an empty string.
			return jsonObject.optString("token");
		} catch (Exception e) {
			Logger.error("PhoneQuickAccount", "号码认证 Token 结果解析失败: " + json);
			return "";
		}
	}

	private String getCarrierType(Context context) {
		// Maps the three recognized operator codes to the carrier names sent to the server.
		// Anything else, null included, gives unknown, which blocks the submit.
		String operator = OneKeyLoginManager.getInstance().getOperatorType(context);
		if ("CMCC".equals(operator)) {
			return "mobile";
		} else if ("CUCC".equals(operator)) {
			return "unicom";
		} else if ("CTCC".equals(operator)) {
			return "telecom";
		} else {
			return "unknown";
		}
	}

	private void initSdk(Activity activity, Callback<Void> callback) {
		init(activity, callback);
	}

	@Override
	public void init(Activity activity, Callback<Void> callback) {
		// Off the main thread this reposts through initSdk, so queueing and flags are handled only
		// on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			SdkManager.getMainHandler().post(() -> initSdk(activity, callback));
		} else {
			// The app id is reread on each call. When it is empty or init is already done, the
			// callback gets onSuccess at once; callers must check initDone themselves.
			appKey = AppConfig.getInstance().getLocalPhoneAppId();
			if (!TextUtils.isEmpty(appKey) && !initDone) {
				if (callback != null) {
					pendingCallbacks.add(callback);
				}
				// Only the first caller starts the SDK. Later callers just queue, and all of them
				// are completed together in handleInitResult.
				if (initializing) {
					logState("等待已有初始化", "");
					return;
				}
				initializing = true;
				int currentGeneration = ++initGeneration;
				long initStartMs = SystemClock.elapsedRealtime();
				logState("初始化开始", "generation=" + currentGeneration);
				Runnable guideTask = GameWindowManager::showGuideOnMainThread;
				// The guide appears only if init takes over 1000 ms. The timeout fires at 15000
				// ms, and both are bound to this generation.
				SdkManager.getMainHandler().postDelayed(guideTask, 1000);
				Runnable timeoutTask = () -> onInitTimeout(currentGeneration, initStartMs, guideTask);
				SdkManager.getMainHandler().postDelayed(timeoutTask, 15000);
				try {
					OneKeyLoginManager.getInstance().init(activity.getApplicationContext(), appKey,
							new InitStatusListener(this, currentGeneration, timeoutTask, initStartMs, guideTask));
				} catch (Exception e) {
					// A synchronous failure removes the timeout and finishes this generation at
					// once with code -1.
					SdkManager.getMainHandler().removeCallbacks(timeoutTask);
					handleInitResult(currentGeneration, -1, "初始化调用异常:" + e.getClass().getSimpleName(), initStartMs, guideTask);
				}
			} else {
				logState("初始化无需执行", "ready=" + initDone);
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		}
	}

	private void logState(String stage, String detail) {
		// elapsedMs stays 0 until the first login sets loginStartMs.
		long elapsedMs = loginStartMs == 0 ? 0 : SystemClock.elapsedRealtime() - loginStartMs;
		Log.i("PhoneQuickTrace", "attempt=" + loginAttempts
				+ ", elapsedMs=" + elapsedMs
				+ ", stage=" + stage
				+ ", init=" + initDone
				+ ", initializing=" + initializing
				+ ", preReady=" + preLoginReady
				+ ", preRunning=" + preLoginRunning
				+ ", opening=" + authOpening
				+ ", showing=" + authShowing
				+ ", " + detail);
	}

	private void logAuthResult(String stage, int code, String result, long startMs) {
		// Builds one diagnostic line from an SDK result. innerCode is kept only if it is an
		// optional minus sign and 1 to 12 digits. The first innerDesc substring test that matches
		// sets the reason. A null or non-JSON result throws and is classified in the catch.
		String innerCode = "无";
		String reason = "未分类";
		boolean hasToken = false;
		try {
			JSONObject json = new JSONObject(result);
			String value = json.optString("innerCode");
			if (value.matches("-?[0-9]{1,12}")) {
				innerCode = value;
			}
			String desc = json.optString("innerDesc");
			if (desc.contains("accessCode is empty")) {
				reason = "认证缓存为空";
			} else if (desc.contains("getMobileNum Exception")) {
				reason = "Token组装异常";
			} else if (desc.contains("timeout")) {
				reason = "超时";
			} else if (desc.contains("in progress")) {
				reason = "请求进行中";
			} else if (desc.contains("not init")) {
				reason = "未初始化";
			} else if (desc.contains("network")) {
				reason = "网络异常";
			} else if ("200010".equals(innerCode)) {
				reason = "无法识别SIM卡";
			}
			hasToken = !TextUtils.isEmpty(json.optString("token"));
		} catch (Exception e) {
			// The local timeout strings from the pre-fetch and init timeouts both end with this
			// suffix, which tells them apart from other non-JSON results.
			if (result != null && result.endsWith("等待超时")) {
				reason = "本地等待超时";
			} else {
				reason = "无JSON诊断";
			}
		}
		// -1 marks an unknown start, for instance before the action listener stamped authStartMs.
		long costMs = startMs == 0 ? -1 : SystemClock.elapsedRealtime() - startMs;
		logState(stage, "code=" + code + ", innerCode=" + innerCode + ", reason=" + reason
				+ ", hasToken=" + hasToken + ", costMs=" + costMs);
	}

	private void resetState() {
		// Clears the per-page flags, the auth activity references and all library listeners,
		// including the page-status listener. A new round must therefore register it again.
		authShowing = false;
		authOpening = false;
		// 冷静期内保留忙状态
		if (!coolingDown) {
			// During cooling-off the flow is still in progress, so the re-entry guard stays set.
			loginBusy = false;
		}
		hostActivity = null;
		// 授权页视图随页面销毁，清空引用
		privacyCheckBox = null;
		OneKeyLoginManager oneKeyLoginManager = OneKeyLoginManager.getInstance();
		oneKeyLoginManager.removeAllListener();
		oneKeyLoginManager.setLoginActivityStatusListener(null);
		if (hostActivityRef != null) {
			hostActivityRef.clear();
			hostActivityRef = null;
		}
	}

	private void startPreLogin(Callback<Void> callback) {
		Logger.info("PhoneQuickAccount", "preLogging: " + preLoginRunning + "  preLoginRunnable:" + (preLoginTask != null));
		// 未完成 SDK 初始化时不能预取号
		if (!initDone) {
			// Without init no pre-fetch is possible. The callback, which may be null, gets 500
			// with an empty message.
			if (callback != null) {
				callback.onFailure(500, "");
			}
			return;
		}
		// 已经在预取号或等待授权页释放时，复用同一个预取号任务
		if (!preLoginRunning && !waitingForLogin || preLoginTask == null) {
			// A fresh task is created when none is running or waiting, or none exists. Otherwise
			// the existing task is reused: a non-null callback replaces the earlier one, and a
			// null one leaves it in place.
			synchronized (lock) {
				preLoginTask = new PreLoginTask();
				preLoginTask.callback = callback;
			}
			preLoginTask.run();
		} else {
			logState("加入已有预取号", "waitForLogin=" + (callback != null));
			synchronized (lock) {
				if (callback != null) {
					preLoginTask.callback = callback;
				}
			}
			// A waiting task runs now if the page has already gone. Otherwise the destroy handler
			// reposts it.
			if (waitingForLogin && !authShowing && !authOpening) {
				preLoginTask.run();
			}
		}
	}

	private void retryStartLogin(Activity activity, Callback<UserInfo> callback) {
		startLoginFlow(activity, callback);
	}

	public static void dispatchInitResult(PhoneQuickAccount account, int generation, Runnable timeoutTask, long initStartMs, Runnable guideTask, int code, String result) {
		// Static entry point for an init status listener. The result is posted to the main thread
		// before it is handled.
		account.postInitResult(generation, timeoutTask, initStartMs, guideTask, code, result);
	}

	private void postInitResult(int generation, Runnable timeoutTask, long initStartMs, Runnable guideTask, int code, String result) {
		SdkManager.getMainHandler().post(() -> handleInitCallback(generation, code, timeoutTask, result, initStartMs, guideTask));
	}

	private void handleInitCallback(int generation, int code, Runnable timeoutTask, String result, long initStartMs, Runnable guideTask) {
		// Drops results from an older generation or after another path already finished this one.
		if (generation != initGeneration || !initializing) {
			logState("忽略过期初始化回调", "generation=" + generation + ", code=" + code);
			return;
		}
		SdkManager.getMainHandler().removeCallbacks(timeoutTask);
		handleInitResult(generation, code, result, initStartMs, guideTask);
	}

	private void onInitTimeout(int generation, long initStartMs, Runnable guideTask) {
		handleInitResult(generation, -1, "初始化等待超时", initStartMs, guideTask);
	}

	private void handleInitResult(int generation, int code, String result, long initStartMs, Runnable guideTask) {
		// The SDK result, the timeout and a thrown exception all reach here. The initializing
		// check lets only the first of them finish a generation.
		if (generation != initGeneration || !initializing) {
			return;
		}
		initializing = false;
		SdkManager.getMainHandler().removeCallbacks(guideTask);
		GameWindowManager.dismissGuideAsync();
		// Only code 1022 counts as initialized.
		initDone = code == 1022;
		logAuthResult("初始化结束", code, result, initStartMs);

		// Copied and cleared before the callbacks run, so a callback that calls init again queues
		// for the next round.
		List<Callback<Void>> callbacks = new ArrayList<>(pendingCallbacks);
		pendingCallbacks.clear();
		if (initDone) {
			// A successful init starts a background pre-fetch with no callback, so a later login
			// may open the page directly.
			startPreLogin(null);
		} else {
			setPreLoginReady(false);
			CrashReporter.reportClientError("TXLoginOauthSDK_initFail", "code=" + code + ", result=" + result);
		}
		// Every queued callback gets onSuccess whatever the outcome. One throwing is logged and
		// does not stop the rest.
		for (Callback<Void> item : callbacks) {
			try {
				item.onSuccess(null);
			} catch (Exception e) {
				logState("初始化接收方异常", "");
				Logger.errorWithThrowable("PhoneQuickAccount", "初始化接收方回调异常", e);
			}
		}
	}

	private void failLogin(Callback<UserInfo> callback, int code, String message) {
		// In cooling-off, failures go through failReactivate, which toasts and reports 501 instead
		// of the given code.
		if (coolingDown) {
			failReactivate(message, callback);
			return;
		}
		if (callback != null) {
			// The caller receives the code with an empty message. The message text is only used on
			// the reactivation path.
			callback.onFailure(code, "");
		}
	}

	private void initOneKeyListeners() {
		OneKeyLoginManager oneKeyLoginManager = OneKeyLoginManager.getInstance();
		oneKeyLoginManager.setActionListener(new ActionListener() {
			@Override
			public void ActionListner(int type, int code, String msg) {
				// 记录 Token 请求的起点，用于统计 Token 回调耗时
				if (type == 3 && code == 1) {
					// Type 3 with code 1 marks the start of a token request, used for the token
					// callback's costMs.
					authStartMs = SystemClock.elapsedRealtime();
				}
				logState("授权页操作", "type=" + type + ", code=" + code);
				// Type 2 carries the privacy checkbox state (1 = checked), mirrored into
				// PhoneLoginFragment. Type 3 with code 0 opens the operator agreement
				// confirmation.
				if (type == 2) {
					privacyChecked = code == 1;
					PhoneLoginFragment.updateAgreementState(privacyChecked);
				} else if (type == 3 && code == 0) {
					confirmOperatorAgreement();
				}
			}
		});
		oneKeyLoginManager.setPrivacyOnClickListener(new PricacyOnClickListener() {
			@Override
			public void onClick(String url, String title) {
				getNullCallback();
				// Tries the SDK's WebViewActivity first, then the library's protocol screen on the
				// best available activity.
				if (openProtocolPage(title, url)) {
					return;
				}
				Activity activity = resolveCurrentActivity();
				if (activity != null) {
					OneKeyLoginManager.getInstance().startPrivacyProtocolActivity(activity, url, title);
				}
			}
		});
	}

	private void confirmOperatorAgreement() {
		// Without a valid activity nothing is shown, and the login click is not repeated.
		Activity activity = resolveCurrentActivity();
		if (activity == null) {
			return;
		}
		GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindowWithBackStack(activity, buildProtocolItems(activity), new ConfirmClickListener() {
			@Override
			public void onConfirm() {
				logState("协议弹窗确认", "authHasFocus=" + activity.hasWindowFocus());
				// On confirm, the accepted state is set in this field, PhoneLoginFragment, the
				// library and the found checkbox. Then login is clicked again for the user.
				privacyChecked = Boolean.TRUE;
				PhoneLoginFragment.updateAgreementState(true);
				OneKeyLoginManager.getInstance().setCheckBoxValue(true);
				syncCheckBoxState();
				OneKeyLoginManager.getInstance().performLoginClick();
			}
		});
	}

	private void checkRealNameAfterLogin() {
		GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
		// Runs the real-name check with the "third" type, used after the auth page is gone.
		// Failure toasts the message or a default text.
		gameWindowManager.loginByType("third", new Callback<Void>() {
			@Override
			public void onFailure(int code, String message) {
				GameWindowManager.dismissGuideAsync();
				if (!TextUtils.isEmpty(message)) {
					gameWindowManager.showToastMessage(message);
				} else {
					gameWindowManager.showToastMessage("获取实名认证信息失败");
				}
			}

			@Override
			public void onSuccess(Void unused) {
				GameWindowManager.dismissGuideAsync();
			}
		});
	}

	private void closeAuthPageThenCheckRealName() {
		// With no valid auth activity, the close call is still made and the check is posted for
		// the next main-loop turn.
		if (!ActivityUtils.isValid(OneKeyLoginManager.getInstance().getAuthActivity())) {
			finishAuthPage(false);
			SdkManager.getMainHandler().post(this::checkRealNameAfterLogin);
			return;
		}
		// Shared by the resume listener and the 500 ms fallback, so the real-name check runs once
		// whichever fires first.
		boolean[] handled = {false};
		BackKeyListener listener = new BackKeyListener() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (isAuthPageActivity(activity)) {
					return;
				}
				if (handled[0]) {
					return;
				}
				handled[0] = true;
				SdkManager.getInstance().unregisterListener(this);
				checkRealNameAfterLogin();
			}
		};
		SdkManager.getInstance().registerListener(listener);
		// authFinished was set in the token callback before the submit, so this close does not log
		// out.
		finishAuthPage(false);
		// 未收到页面恢复回调时延迟兜底
		SdkManager.getMainHandler().postDelayed(() -> checkRealNameIfAuthClosed(handled, listener), 500);
	}

	private void checkRealNameIfAuthClosed(boolean[] handled, BackKeyListener listener) {
		// The fallback stops if the listener already ran. It also stops while a valid auth page is
		// still current, leaving the listener to act on the next resume.
		if (handled[0]) {
			return;
		}
		Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
		if (isAuthPageActivity(activity) && ActivityUtils.isValid(activity)) {
			return;
		}
		handled[0] = true;
		SdkManager.getInstance().unregisterListener(listener);
		checkRealNameAfterLogin();
	}

	private void registerAuthPageListener(Activity activity) {
		// Keeps the game activity given to startLoginFlow, read later by getRefActivity, the
		// destroy handler and ScreenScaler.
		hostActivityRef = new WeakReference<>(activity);
		OneKeyLoginManager.getInstance().setLoginActivityStatusListener(new LoginActivityStatusListener() {
			@Override
			public void onActivityCreated(Activity curAuthActivity) {
				authShowing = true;
				authOpening = false;
				// The busy flag clears once the page exists, because authShowing now blocks
				// re-entry into login.
				loginBusy = false;
				logState("授权页创建", "");
				// 业务视图绑定到当前授权页实例
				hostActivity = curAuthActivity;
				WeakReference<Activity> activityRef = new WeakReference<>(curAuthActivity);
				// Layout work is posted, and refreshAuthActivity checks again that this page is
				// still showing and current, since it may have closed meanwhile.
				SdkManager.getMainHandler().post(() -> refreshAuthActivity(activityRef));
			}

			private void refreshAuthActivity(WeakReference<Activity> activityRef) {
				Activity curAuthActivity = activityRef.get();
				Activity currentAuthActivity = OneKeyLoginManager.getInstance().getAuthActivity();
				if (!authShowing || !ActivityUtils.isValid(curAuthActivity)
						|| hostActivity != curAuthActivity || currentAuthActivity != curAuthActivity) {
					return;
				}
				initAuthLayout(curAuthActivity);
				scheduleAutoLogin();
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// The host is read before resetState clears hostActivityRef, so the pre-fetch
				// decision below can use it.
				logState("授权页销毁", "finished=" + authFinished + ", ignoreCancel=" + ignoreCancel);
				Logger.info("PhoneQuickAccount", "号码认证授权页销毁, isFinished=" + authFinished);
				Activity host = hostActivityRef == null ? null : hostActivityRef.get();
				// 未完成登录且非主动关闭的授权页销毁时登出
				if (!authFinished && !ignoreCancel) {
					logoutAccount();
				}
				ignoreCancel = false;
				// The pending action is taken before resetState and posted after it, so it runs
				// with page flags already cleared.
				Runnable action = resumeRunnable;
				resumeRunnable = null;
				resetState();
				if (action != null) {
					SdkManager.getMainHandler().post(action);
				}
				// During cooling-off the posted resume action restarts the flow, so no pre-fetch
				// is started here.
				if (coolingDown) {
					return;
				}
				// A waiting pre-fetch is reposted. Otherwise a background pre-fetch starts when
				// the host, or the current activity if the host is gone, is still valid.
				if (waitingForLogin && preLoginTask != null) {
					// 授权页释放后补发预取号
					SdkManager.getMainHandler().post(preLoginTask);
				} else if (ActivityUtils.isValid(!ActivityUtils.isValid(host)
						? SdkManager.getInstance().getModuleManager().getCurrentActivity() : host)) {
					SdkManager.getMainHandler().post(() -> startPreLogin(null));
				}
			}

		});
	}

	private void initAuthLayout(Activity activity) {
		// Stores the auth page and looks up the layout. If the layout is missing, the rest of the
		// setup is skipped.
		hostActivity = activity;
		View authLayout = activity.findViewById(ViewIds.phone_quick_login_layout);
		if (authLayout == null) {
			return;
		}
		applyFullScreenInsets(activity, authLayout);
		// The close button marks the round finished, logs out explicitly, and closes without
		// ignoreCancel. logoutCalled and authFinished keep the destroy handler from logging out
		// twice.
		authLayout.findViewById(ViewIds.iv_close).setOnClickListener(v -> {
			authFinished = true;
			logoutAccount();
			finishAuthPage(false);
		});
		TextView serviceProvider = authLayout.findViewById(ViewIds.tv_service_provider);
		if (serviceProvider != null) {
			// Shows the provider line for the three recognized operator codes, and a generic text
			// otherwise.
			String operator = OneKeyLoginManager.getInstance().getOperatorType(activity);
			if ("CMCC".equals(operator)) {
				serviceProvider.setText("中国移动提供本机号码认证服务");
			} else if ("CUCC".equals(operator)) {
				serviceProvider.setText("中国联通提供本机号码认证服务");
			} else if ("CTCC".equals(operator)) {
				serviceProvider.setText("中国电信提供本机号码认证服务");
			} else {
				serviceProvider.setText("未知服务商");
			}
		}

		View decorView = activity.getWindow().getDecorView();
		if (decorView != null) {
			highlightPhoneNumber(decorView);
			setupPrivacyCheckBox(decorView);
			// ScreenScaler gets the weakly held game activity, which may be null, together with
			// the auth layout's parent and the page window.
			ScreenScaler.attach(hostActivityRef == null ? null : hostActivityRef.get(), (View) authLayout.getParent(), activity.getWindow());
			layoutAgreementText(authLayout);
		}
	}

	private void highlightPhoneNumber(View root) {
		// Changes the font of any TextView whose spaceless text has the masked form of three
		// digits, four asterisks and four digits, such as 123****4567. Returning false makes
		// walkViews visit every view.
		walkViews(root, view -> {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				CharSequence text = tv.getText();
				if (text != null) {
					String str = text.toString().replace(" ", "");
					if (str.matches("\\d{3}\\*{4}\\d{4}")) {
						try {
							// A missing or unreadable font is ignored and the default typeface
							// stays.
							Typeface typeface = Typeface.createFromAsset(view.getContext().getAssets(), "RenralixSdk_Barlow.ttf");
							tv.setTypeface(typeface);
						} catch (Exception ignore) {
						}
						Logger.info("PhoneQuickAccount", "Found number text view and changed typeface: " + text);
					}
				}
			}
			return false;
		});
	}

	private void layoutAgreementText(View authLayout) {
		TextView protocolTextView = findAgreementTextView();
		View protocolLayout = findAgreementView();
		if (protocolTextView != null && protocolLayout != null) {
			// Padding is removed and wrapping unlimited, so the agreement text keeps its full
			// height when measured. The post then moves the other-login row clear of it.
			protocolTextView.setPadding(0, 0, 0, 0);
			protocolTextView.setIncludeFontPadding(false);
			// 协议文本完整展示，不截断
			protocolTextView.setMaxLines(Integer.MAX_VALUE);
			protocolTextView.setHorizontallyScrolling(false);
			protocolTextView.setEllipsize(null);

			protocolLayout.post(() -> adjustAgreementLayout(protocolTextView, protocolLayout, authLayout));
		}
	}

	private boolean walkViews(View view, ViewMatcher matcher) {
		// Depth-first, parent before children, and stops at the first view the matcher accepts.
		if (matcher.matches(view)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup par = (ViewGroup) view;
			for (int i = 0; i < par.getChildCount(); i++) {
				View child = par.getChildAt(i);
				if (walkViews(child, matcher)) {
					return true;
				}
			}
		}
		return false;
	}

	private interface ViewMatcher {
		boolean matches(View view);
	}

	private void setupPrivacyCheckBox(View root) {
		// Uses the library's checkbox if it exposes one, otherwise the first CheckBox found in the
		// page. Both get the same tag.
		privacyCheckBox = OneKeyLoginManager.getInstance().getPrivacyCheckBox();
		if (privacyCheckBox == null) {
			bindPrivacyCheckBox(root);
		}
		if (privacyCheckBox == null) {
			return;
		}
		privacyCheckBox.setTag("game_sdk_agreement_rb");
		adjustCheckBoxTouchArea(privacyCheckBox);
	}

	private void bindPrivacyCheckBox(View root) {
		walkViews(root, view -> {
			if (view instanceof CheckBox) {
				privacyCheckBox = ((CheckBox) view);
				privacyCheckBox.setTag("game_sdk_agreement_rb");
				return true;
			}
			return false;
		});
	}

	private void syncCheckBoxState() {
		if (privacyCheckBox != null) {
			privacyCheckBox.setChecked(privacyChecked);
		}
	}

	private void adjustCheckBoxTouchArea(CheckBox checkBox) {
		if (!(checkBox.getParent() instanceof View)) {
			return;
		}
		View parent = (View) checkBox.getParent();
		if (!(parent.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup grandParent = (ViewGroup) parent.getParent();
		// Posted so the grandparent has been laid out before the touch rectangle is measured.
		grandParent.post(() -> updateCheckBoxTouch(checkBox, parent, grandParent));
	}

	private void updateCheckBoxTouch(CheckBox checkBox, View parent, ViewGroup grandParent) {
		if (checkBox.getParent() != parent || parent.getParent() != grandParent
				|| grandParent.getWidth() <= 0 || grandParent.getHeight() <= 0) {
			// 布局已变化或尺寸未就绪时不设置触摸代理
			return;
		}
		Rect rect = new Rect();
		// 将 CheckBox 的触摸区域扩大到至少 48dp
		checkBox.getDrawingRect(rect);
		// Converts the checkbox bounds into the grandparent's coordinates, because the
		// TouchDelegate is installed there.
		grandParent.offsetDescendantRectToMyCoords(checkBox, rect);
		int minTouchSize = SdkUtils.dpToPx(48);
		expandRect(rect, minTouchSize, grandParent.getWidth(), grandParent.getHeight());
		grandParent.setTouchDelegate(new TouchDelegate(rect, checkBox));
	}

	private void expandRect(Rect rect, int minSize, int maxWidth, int maxHeight) {
		// Grows each too-small side to minSize, split evenly, then shifts the box back inside
		// bounds. Example: (2,0,42,40) with minSize 48 and width 300 becomes (-2,-4,46,44);
		// shifting gives (0,0,48,48). A side larger than minSize is left as is.
		int horizontal = Math.max(0, minSize - rect.width());
		int vertical = Math.max(0, minSize - rect.height());
		rect.left -= horizontal / 2;
		rect.right += horizontal - horizontal / 2;
		rect.top -= vertical / 2;
		rect.bottom += vertical - vertical / 2;
		if (rect.left < 0) {
			// Shifts right by the overflow, keeping the width but capping it at the parent width.
			rect.right = Math.min(maxWidth, rect.right - rect.left);
			rect.left = 0;
		} else if (rect.right > maxWidth) {
			rect.left = Math.max(0, rect.left - (rect.right - maxWidth));
			rect.right = maxWidth;
		}
		if (rect.top < 0) {
			rect.bottom = Math.min(maxHeight, rect.bottom - rect.top);
			rect.top = 0;
		} else if (rect.bottom > maxHeight) {
			rect.top = Math.max(0, rect.top - (rect.bottom - maxHeight));
			rect.bottom = maxHeight;
		}
	}

	private View findAgreementView() {
		// The agreement block is taken as the checkbox's grandparent, or its parent when there is
		// no view above that. Without a checkbox, layout adjustments are skipped.
		if (privacyCheckBox != null
				&& privacyCheckBox.getParent() instanceof View) {
			View protocolLayout1 = (View) privacyCheckBox.getParent();
			View protocolLayout = protocolLayout1;
			if (protocolLayout.getParent() instanceof View) {
				protocolLayout = (View) protocolLayout.getParent();
			}
			return protocolLayout;
		} else {
			return null;
		}
	}

	private TextView findAgreementTextView() {
		View protocolLayout = findAgreementView();
		if (!(protocolLayout instanceof ViewGroup)) {
			return null;
		}
		ViewGroup viewGroup = (ViewGroup) protocolLayout;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);
			// CheckBox is a TextView subclass, so it is excluded. The text containing the prefix
			// set in buildAuthUiConfig wins; otherwise the first other TextView is used.
			if (v instanceof TextView && !(v instanceof CheckBox)) {
				TextView tv = (TextView) v;
				CharSequence text = tv.getText();
				if (text != null && text.toString().contains("已同意")) {
					return tv;
				}
			}
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);
			if (v instanceof TextView && !(v instanceof CheckBox)) {
				return (TextView) v;
			}
		}
		return null;
	}

	void finishAuthPage(boolean needReturnBusinessPage) {
		// True marks a deliberate close, so the destroy handler skips logout. False leaves that
		// decision to authFinished.
		if (needReturnBusinessPage) {
			ignoreCancel = true;
		}
		OneKeyLoginManager.getInstance().finishAuthActivity();
	}

	private void applyFullScreenInsets(Activity activity, View authLayout) {
		WindowUtils.hideSystemUi(activity.getWindow());
		// System bars are hidden again whenever their visibility changes.
		authLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				WindowUtils.hideSystemUi(activity.getWindow());
			}
		});
		authLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				int bottom;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
				} else {
					bottom = insets.getSystemWindowInsetBottom();
				}
				// Moves the page up by half the bottom navigation inset, for example 96 px gives a
				// translationY of -48.
				v.setTranslationY(-bottom / 2f);
				return insets;
			}
		});
		authLayout.requestApplyInsets();
	}

	private void showPendingToast() {
		// One-shot: the message is cleared before it is shown, so it appears only once.
		String showToast = pendingToast;
		if (showToast == null) {
			return;
		}
		pendingToast = null;
		GameSDKImpl.get().getGameWindowManager().showToastMessage(showToast);
	}

	private void setPendingToastText(String toast) {
		pendingToast = toast;
	}

	private LoginUIConfig buildAuthUiConfig(Activity activity) {
		// The checkbox starts from the state PhoneLoginFragment last recorded. The same flag is
		// kept in sync when the user changes it.
		privacyChecked = PhoneLoginFragment.agreementAccepted;

		String applicationId = AppConfig.getInstance().getAppId();
		String agreementChannel = AppConfig.getInstance().getChannel();
		String baseUrl = "https://pages.vendor.example";
		String userAgreementUrl = baseUrl + "/userAgreement/" + applicationId + "/cn/?source_channel=" + agreementChannel;
		String privacyUrl = baseUrl + "/privacyAgreement/" + applicationId + "/cn/?source_channel=" + agreementChannel;
		// Dimensions go through dimenToDp because the config takes dp values (setTextSizeIsdp).
		// The privacy prefix here is the text findAgreementTextView searches for.
		return new LoginUIConfig.Builder()
				.setDialogTheme(true, dimenToDp(activity, DimenIds.bamboo_dp_466), dimenToDp(activity, DimenIds.bamboo_dp_363), 0, 0, false)
				.setDialogDimAmount(0.7f)
				.setAuthBGImgPath(new ColorDrawable(0xFF0A0A0C))
				.setStatusBarHidden(true)
				.setAuthNavHidden(true)
				.setLogoHidden(true)
				.setSloganHidden(true)
				.setBackPressedAvailable(true)
				.setLoadingView(createLoadingView(activity.getApplicationContext()))
				.setNumberColor(0xFFFFFFFF)
				.setNumberBold(false)
				.setNumberSize(dimenToDp(activity, DimenIds.bamboo_sp_31))
				.setTextSizeIsdp(true)
				.setNumFieldOffsetY(dimenToDp(activity, DimenIds.bamboo_dp_143) - 5)
				.setLogBtnText("一键登录")
				.setLogBtnTextSize(dimenToDp(activity, DimenIds.bamboo_sp_15))
				.setLogBtnTextBold(false)
				.setLogBtnTextColor(0xFFFFFFFF)
				.setLogBtnImgPath(activity.getResources().getDrawable(DrawableIds.btn_enter_game))
				.setLogBtnWidth(dimenToDp(activity, DimenIds.bamboo_dp_369))
				.setLogBtnHeight(dimenToDp(activity, DimenIds.bamboo_dp_37))
				.setLogBtnOffsetY(dimenToDp(activity, DimenIds.bamboo_dp_226))
				.setPrivacyState(privacyChecked)
				.setPrivacyActivityEnabled(false)
				.setCheckedImgPath(activity.getResources().getDrawable(DrawableIds.shape_checked_img))
				.setUncheckedImgPath(activity.getResources().getDrawable(DrawableIds.shape_uncheck_img))
				.setCheckBoxWH(dimenToDp(activity, DimenIds.bamboo_dp_20), dimenToDp(activity, DimenIds.bamboo_dp_20))
				.setCheckBoxMargin(0, 0, 0, 0)
				.setCheckBoxTipDisable(true)
				.setPrivacyOffsetY(dimenToDp(activity, DimenIds.bamboo_dp_278) - 5)
				.setPrivacyOffsetX(dimenToDp(activity, DimenIds.bamboo_dp_20))
				.setPrivacyTextSize(dimenToDp(activity, DimenIds.bamboo_sp_12))
				.setPrivacyTextLineSpacing(0.0f, 1.0f)
				.setPrivacyGravityHorizontalCenter(true)
				.setPrivacyOffsetGravityLeft(true)
				.setOperatorPrivacyAtLast(true)
				.setAppPrivacyColor(0xFFFFFFFF, 0xFFD7FFA8)
				.setAppPrivacyOne("用户协议", userAgreementUrl)
				.setAppPrivacyTwo("隐私政策", privacyUrl)
				.setPrivacyText("已同意", "、", "和", "", "")
				.addCustomView(createOtherLoginView(activity.getApplicationContext()), false, false, null)
				.build();
	}

	private int dimenToDp(Context context, int resId) {
		// Converts a pixel dimension to dp with rounding, for example 60 px at density 3 gives 20.
		return Math.round(context.getResources().getDimension(resId) / context.getResources().getDisplayMetrics().density);
	}

	private List<AgreementItem> buildProtocolItems(Activity activity) {
		// An unrecognized operator gives an empty list.
		List<AgreementItem> list = new ArrayList<>();
		String operator = OneKeyLoginManager.getInstance().getOperatorType(activity);
		if ("CMCC".equals(operator)) {
			list.add(new AgreementItem("《中国移动认证服务条款》", "https://wap.cmpassport.com/uni-access/contactCm.html"));
		} else if ("CUCC".equals(operator)) {
			list.add(new AgreementItem("《中国联通认证服务协议》", "https://wap.cmpassport.com/uni-access/contactCu.html"));
		} else if ("CTCC".equals(operator)) {
			list.add(new AgreementItem("《中国电信天翼账号服务条款》", "https://wap.cmpassport.com/uni-access/contactCt.html"));
		}
		return list;
	}

	private View createOtherLoginView(Context context) {
		RelativeLayout rootRl = new RelativeLayout(context);
		rootRl.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = LayoutInflater.from(context);
		final LinearLayout phoneLayout = (LinearLayout) inflater.inflate(LayoutRes.renralix_gamse_sdk_phone_quick_login, rootRl, false);
		NewOtherLoginLayout view = phoneLayout.findViewById(ViewIds.game_sdk_phone_quick_other);
		// Clicks on the row go to handleLoginTypeClick.
		view.setOnLoginTypeClickListener(this::handleLoginTypeClick);
		// 根据渠道控制是否显示 Taptap
		boolean isTapChannel = isTaptapChannel();
		// The row is first built from the channel alone. On a taptap channel the shield result
		// rebuilds it later.
		bindOtherLoginTypes(view, isTapChannel);
		// Taptap 渠道再按屏蔽配置决定是否展示 Taptap
		if (isTapChannel) {
			bindTapLoginShield(view);
		}
		return phoneLayout;
	}

	private boolean isTaptapChannel() {
		String channel = AppConfig.getInstance().getChannel();
		return !TextUtils.isEmpty(channel) && channel.contains("taptap");
	}

	private void bindOtherLoginTypes(NewOtherLoginLayout view, boolean isTapChannel) {
		// isTapChannel 为 true 时不展示 Taptap 入口
		List<String> enabledTypes = new ArrayList<>();
		// The flag means hide the Taptap entry. Phone is always listed.
		if (!isTapChannel) {
			enabledTypes.add("Taptap");
		}
		enabledTypes.add("Phone");
		view.setItems(LoginTypeRegistry.INSTANCE.getLoginItems("Phone_Quick", enabledTypes));
	}

	private void bindTapLoginShield(NewOtherLoginLayout view) {
		if (view == null) {
			return;
		}
		// The shield answer arrives later and rebuilds the items, unless no valid activity is
		// left. A failed query hides the entry.
		ShieldConfigManager.getInstance().checkShield("tap_login", new ShieldConfigManager.ShieldCallback() {
			@Override
			public void onResult(boolean isShielded) {
				if (resolveCurrentActivity() == null) {
					return;
				}
				bindOtherLoginTypes(view, isShielded);
			}

			@Override
			public void onFail(int code, String msg) {
				// 配置查询失败时隐藏 Taptap 入口
				Logger.warn("PhoneQuickAccount", "tap_login shield query failed: code=" + code + ", msg=" + msg);
				if (resolveCurrentActivity() == null) {
					return;
				}
				bindOtherLoginTypes(view, true);
			}
		});
	}

	private View createLoadingView(Context context) {
		return LayoutInflater.from(context).inflate(LayoutRes.renralix_game_sdk_loading_window, null, false);
	}

	private Activity getRefActivity() {
		// Returns the weakly held game activity only while it is still valid, and null otherwise.
		Activity ref = hostActivityRef == null ? null : hostActivityRef.get();
		return ActivityUtils.isValid(ref) ? ref : null;
	}

	private Activity resolveCurrentActivity() {
		// Lookup order: auth page, game activity, then current activity. It returns null when none
		// is valid.
		if (ActivityUtils.isValid(hostActivity)) {
			return hostActivity;
		}
		Activity ref = hostActivityRef == null ? null : hostActivityRef.get();
		if (ActivityUtils.isValid(ref)) {
			return ref;
		}
		ref = SdkManager.getInstance().getModuleManager().getCurrentActivity();
		if (ActivityUtils.isValid(ref)) {
			return ref;
		} else {
			return null;
		}
	}

	private Activity resolveHostActivity() {
		Activity ref = getRefActivity();
		// Prefers a valid activity that is not an auth page, first the stored host and then the
		// top activity. Failing that, it returns whichever of them is valid.
		if (ActivityUtils.isValid(ref) && !isAuthPageActivity(ref)) {
			return ref;
		}
		Activity topActivity = SdkManager.getInstance().getModuleManager().getTopActivity(null);
		if (ActivityUtils.isValid(topActivity) && !isAuthPageActivity(topActivity)) {
			return topActivity;
		}
		return ActivityUtils.isValid(ref) ? ref : topActivity;
	}

	private void handleLoginTypeClick(String type) {
		Activity authActivity = resolveCurrentActivity();
		if (authActivity == null) {
			return;
		}
		// Phone switches at once. Other types require the privacy checkbox to be checked, or the
		// user to confirm in a dialog.
		if ("Phone".equals(type)) {
			switchLoginType(type);
			return;
		}

		if (privacyCheckBox == null) {
			privacyCheckBox = OneKeyLoginManager.getInstance().getPrivacyCheckBox();
		}
		// When no checkbox can be found, the switch goes ahead without confirmation.
		if (privacyCheckBox != null && !privacyCheckBox.isChecked()) {
			GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow(authActivity, new ConfirmClickListener() {
				@Override
				public void onConfirm() {
					privacyCheckBox.setChecked(true);
					privacyChecked = Boolean.TRUE;
					PhoneLoginFragment.updateAgreementState(true);
					switchLoginType(type);
				}
			});
			return;
		}

		switchLoginType(type);
	}

	private void showCoolingDialog(Callback<UserInfo> callback) {
		// 优先使用授权页所在的 Activity，无效时取顶层 Activity
		Activity activity = resolveCurrentActivity();
		// Falls back to the top activity. With neither valid, only a toast is shown and the login
		// callback is not called.
		if (!ActivityUtils.isValid(activity)) {
			activity = SdkManager.getInstance().getModuleManager().getTopActivity(null);
		}
		if (!ActivityUtils.isValid(activity)) {
			Logger.warn("PhoneQuickAccount", "一键登录冷静期弹窗缺少有效宿主");
			authFinished = false;
			GameSDKImpl.get().getGameWindowManager().showToastMessage("账号当前处于注销冷静期中，请确认是否重新激活");
			return;
		}
		// Marks the round finished so that closing the page while the dialog is up does not log
		// out.
		authFinished = true;
		FragmentUiManager.showHealthTipDialog(activity, new CoolingOffFragment.CoolingOffListener() {
			@Override
			public void onRetry() {
				// 用户确认重新激活账号
				SdkManager.getMainHandler().post(() -> reactivateFromCooling(callback));
			}

			@Override
			public void onCancel() {
				// 用户放弃重新激活，清理状态
				coolingDown = false;
				// On cancel the reactivation state is cleared, and the caller's callback is not
				// called.
				authFinished = false;
			}
		});
	}

	private void reactivateFromCooling(Callback<UserInfo> callback) {
		// Switches into reactivation mode and restarts the login once any open page is closed. A
		// host that is not valid fails through failReactivate instead.
		Activity host = resolveHostActivity();
		if (!ActivityUtils.isValid(host)) {
			failReactivate("缺少有效宿主", callback);
			return;
		}
		// 冷静期重新激活：关闭授权页后重新取号
		coolingDown = true;
		// Clears retry and auto-click state and blocks re-entry. It also clears readiness so a new
		// pre-fetch runs and resets lastAuthMs; closing the page here does not log out.
		autoLoginTriggered = false;
		retryCount = 0;
		authFinished = true;
		ignoreCancel = true;
		loginBusy = true;
		setPreLoginReady(false);
		lastAuthMs = 0;
		GameWindowManager.showGuideOnMainThread();
		logState("冷静期重新激活，关闭授权页后重新取号", "");
		WeakReference<Activity> hostRef = new WeakReference<>(host);
		Runnable resume = () -> resumeLoginAfterReactivate(hostRef, callback);
		Activity curAuth = OneKeyLoginManager.getInstance().getAuthActivity();
		if (authShowing || ActivityUtils.isValid(curAuth)) {
			runAfterAuthClosed(resume);
		} else {
			SdkManager.getMainHandler().post(resume);
		}
	}

	void runAfterAuthClosed(Runnable action) {
		// Only one action is held. A later call replaces an earlier action that has not run yet.
		// Closing uses false, so authFinished decides about logout.
		Activity curAuth = OneKeyLoginManager.getInstance().getAuthActivity();
		if (authShowing || ActivityUtils.isValid(curAuth)) {
			resumeRunnable = action;
			finishAuthPage(false);
		} else {
			SdkManager.getMainHandler().post(action);
		}
	}

	private void resumeLoginAfterReactivate(WeakReference<Activity> hostRef, Callback<UserInfo> callback) {
		// Tries the stored host first and then resolveHostActivity. Failing both, the reactivation
		// fails.
		Activity host = hostRef.get();
		if (!ActivityUtils.isValid(host)) {
			host = resolveHostActivity();
		}
		if (!ActivityUtils.isValid(host)) {
			failReactivate("重新取号时宿主失效", callback);
			return;
		}
		loginBusy = true;
		// loginBusy is set again because resetState may have run meanwhile. The wrapper ends
		// cooling-off on either outcome.
		startLoginFlow(host, wrapLoginCallback(callback));
	}

	private Callback<UserInfo> wrapLoginCallback(Callback<UserInfo> callback) {
		return new Callback<UserInfo>() {
			@Override
			public void onSuccess(UserInfo userInfo) {
				coolingDown = false;
				callback.onSuccess(userInfo);
			}

			@Override
			public void onFailure(int code, String msg) {
				coolingDown = false;
				callback.onFailure(code, msg);
			}
		};
	}

	private void showLoginFallback(String type) {
		GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
		if ("Phone".equals(type)) {
			gameWindowManager.showPhoneQuickRegister(null);
		} else if ("Password".equals(type)) {
			gameWindowManager.showAccountLogin();
		} else if ("Guest".equals(type)) {
			gameWindowManager.showGuestLogin();
		}
		showPendingToast();
	}

	private void logoutAccount() {
		// Cancels the login at most once per auth round. logoutCalled is reset in startLoginFlow.
		if (logoutCalled) {
			return;
		}
		logoutCalled = true;
		GameSDKImpl.get().getAccount().cancelLogin();
	}

	private void submitPhoneLogin(String carrier, String token, boolean isActivate, Callback<UserInfo> callback) {
		// Submits the carrier, app id and token. isActivate marks a reactivation request after
		// cooling-off.
		long submitStartMs = SystemClock.elapsedRealtime();
		logState("业务登录请求", "carrier=" + carrier + ", reactivate=" + isActivate + ", hasToken=" + !TextUtils.isEmpty(token));
		GameWindowManager.showGuideOnMainThread();
		GameSDKImpl.trackEvent("renralix_account_phone_quick_submit", null);
		AccountApi.rapidAuthLogin(carrier, appKey, token, isActivate, new ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				logState("业务登录响应", "success=true, costMs=" + (SystemClock.elapsedRealtime() - submitStartMs));
				GameSDKImpl.trackEvent("renralix_phone_quick_success", null);

				LoginTypeInfo loginTypeInfo = new LoginTypeInfo();
				loginTypeInfo.setType("Phone_Quick");
				UserInfo userInfo = SdkUtils.parseUserInfo(response);
				// The returned flag decides below whether the real-name check runs instead of
				// delivering the result to the caller.
				boolean authReplaced = RealNameUtils.syncAndCheckRealAuth(userInfo, response);
				userInfo.setLoginTypeInfo(loginTypeInfo);
				userInfo.setLoginType("Phone_Quick");
				String name = userInfo.getPhone();
				userInfo.setLoginAccount(name);
				// Masks digits 4 to 7 of a number with at least 11 characters, for example
				// 12345678901 becomes 123****8901. That value is used as both masked phone and
				// display name.
				if (userInfo.getPhone() != null && userInfo.getPhone().length() >= 11) {
					StringBuilder sb = new StringBuilder(userInfo.getPhone());
					sb.replace(3, 7, "****");
					userInfo.setMaskedPhone(sb.toString());
					userInfo.setDisplayName(sb.toString());
				}
				// A failure while saving is reported and does not stop the login.
				try {
					GameSDKImpl.get().setUserInfo(userInfo);
					PrefsStore.putString("login_type", "Phone_Quick");
					AccountRecord recent = new AccountRecord();
					recent.setLoginType("Phone_Quick");
					recent.setUid(userInfo.getUid());
					recent.setToken(userInfo.getToken());
					recent.setAccount(name);
					recent.setNickname(userInfo.getNickname());
					PrefsStore.addRecent(recent);
				} catch (Exception e) {
					CrashReporter.reportClientError("loginRapidAuthSaveFail", e.getMessage());
				}
				// On this path the page closes and the real-name check follows. The caller's
				// callback is not called here.
				if (authReplaced) {
					closeAuthPageThenCheckRealName();
					return;
				}
				// The result is delivered only after the auth page is destroyed, then loading and
				// guide are hidden.
				runAfterAuthClosed(() -> {
					OneKeyLoginManager.getInstance().setLoadingVisibility(false);
					callback.onSuccess(userInfo);
					GameWindowManager.dismissGuideAsync();
				});
			}

			@Override
			public void onFail(int code, String errMsg) {
				logState("业务登录响应", "success=false, code=" + code + ", costMs=" + (SystemClock.elapsedRealtime() - submitStartMs));
				OneKeyLoginManager.getInstance().setLoadingVisibility(false);
				GameWindowManager.dismissGuideAsync();
				// Code 1201 on a first attempt opens the cooling-off dialog. During a reactivation
				// it is treated as an ordinary failure.
				if (code == 1201 && !isActivate) {
					showCoolingDialog(callback);
					return;
				}
				// A failure shows the server message, else a resource mapped from the code, else a
				// default text. The caller's callback is not called.
				authFinished = false;
				CrashReporter.reportClientError("loginRapidAuthError", "code:" + code + ", msg:" + errMsg);
				GameWindowManager gameWindowManager = GameSDKImpl.get().getGameWindowManager();
				if (errMsg != null && errMsg.length() > 0) {
					gameWindowManager.showToastMessage(errMsg);
				} else {
					int resId = AccountApi.errorCodeToResId(code);
					if (resId > 0) {
						gameWindowManager.showToastResource(resId);
					} else {
						gameWindowManager.showToastMessage("登录验证失败");
					}
				}
			}
		});
	}

	@Override
	public void logout(Activity activity, Callback<Void> callback) {
	}
}
