/*
 * Runs the anti-addiction check after login and turns its outcome into UI and app actions.
 * startCheck keeps a single static manager. start sends unverified users to the real-name fragment
 * and otherwise drives an AddictionChecker, whose events open health-tip pages through
 * FragmentUiManager. The tip buttons come back as action codes to handleAction, which lets a
 * waiting check pass, fails the login, switches account, or sends the user home and kills the
 * process. onPassed hands the user to the account's onLoginComplete once per manager.
 */
package com.renralix.gamesdk.anti;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.res2.Callback;
import com.renralix.gamesdk.GameSDKImpl;
import com.selteto.ui.manager.FragmentUiManager;
import log.Logger;
import model.UserInfo;
import app.account.ActivityUtils;
import app.account.AppConfig;
import app.account.SdkManager;
import app.cps.JsonHelper;
import app.cps.WindowUtils;

import java.lang.ref.WeakReference;

public class AntiAddictionManager {
	/**
	 * The single live manager, replaced on every startCheck.
	 */
	private static AntiAddictionManager instance;
	private AddictionChecker checker;

	/**
	 * Volatile flag so onPassed completes the login only once.
	 */
	private volatile boolean finished;

	/**
	 * Any previous manager and its checker are released first, which clears instance, so every
	 * call starts a fresh manager.
	 */
	public static void startCheck(final Callback<Void> callback) {
		if (instance != null) {
			release();
		}
		if (instance == null) {
			instance = new AntiAddictionManager();
			instance.start(callback);
		}
	}

	/**
	 * The home intent is sent before this process is killed, and System.exit follows as a second
	 * exit step.
	 */
	private static void exitApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Kill this application process
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * isEventSource is true for the age-limit tip and false for the play-time tip, and isExit says
	 * whether the tip was the exit kind, which is always true for the age limit. For example,
	 * action 4 from the reminder tip (false, false) fails the check, while action 4 from the
	 * age-limit tip exits the app.
	 */
	private void handleAction(final Activity activity, final int action, final boolean isEventSource, final boolean isExit) {
		// Action 3 closes the tip and lets a waiting check pass
		if (action == 3) {
			GameSDKImpl.trackEvent("renralix_anti_addiction_exit", null);
			AddictionChecker ac = checker;
			if (ac != null) {
				GameSDKImpl.get().getGameWindowManager().destroy();
				ac.notifyIfWaiting();
			}
			return;
		} else if (!isEventSource && !isExit && (action == 4 || action == 5)) {
			String msg = action == 4 ? "健康游戏提示页面打开失败" : "健康游戏提示页面异常关闭";
			AddictionChecker ac = checker;
			if (ac != null) {
				boolean failSuccess = ac.fail(-1, msg);
				if (failSuccess) {
					GameSDKImpl.get().getAccount().notifyLoginFailed(-1, msg);
				}
			}
			return;
		}
		// Everything below uses a live activity where one exists, or falls back to the SDK
		// context.
		final Activity currentActivity = resolveActivity(activity);
		final Context context = currentActivity;

		// Switch account; with no activity the app exits instead.
		if (action == 2) {
			if (currentActivity == null) {
				if (isEventSource) {
					reportEvent("addiction_switch_account");
				}
				exitApp(SdkManager.getInstance().getContext());
				return;
			}
			// Logout then re-login
			if (AppConfig.getInstance().isSwitchAccountRestart()) {
				// In restart mode this logs out, then reopens the window after 300 ms on a Handler
				// bound to the calling thread's Looper.
				GameSDKImpl.get().performLogout(currentActivity);
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						openAddictionPage(currentActivity);
					}
				}, 300);
			} else {
				// Otherwise it logs out and starts the switch login at once.
				GameSDKImpl.get().performLogout(currentActivity);
				GameSDKImpl.get().loginAsSwitch(currentActivity);
			}
			if (isEventSource) {
				reportEvent("addiction_switch_account");
			}
			return;
		}

		// An unexpected close of an exit tip or an age-limit tip exits the app.
		if (action == 5) {
			reportEvent("addiction_dismissed_unexpectedly");
			Context targetContext = context;
			if (targetContext == null) {
				targetContext = SdkManager.getInstance().getContext();
			}
			exitApp(targetContext);
			return;
		}

		// Confirm (1) or failed open (4) exits the app; the age-limit tip reports
		// addiction_confirm, and the play-time tip only tracks the exit event. Any other action
		// code does nothing.
		if (action == 1 || action == 4) {
			if (isEventSource) {
				reportEvent("addiction_confirm");
			} else {
				GameSDKImpl.trackEvent("renralix_anti_addiction_exit", null);
			}

			Context targetContext = context;
			if (targetContext == null) {
				targetContext = SdkManager.getInstance().getContext();
			}
			exitApp(targetContext);
			return;
		}
	}

	private static void openAddictionPage(Activity activity) {
		WindowUtils.openAddictionWindow(activity);
	}

	/**
	 * Closes the window and completes the checker's callback without onPassed, so onLoginComplete
	 * is not called here.
	 */
	private void onAgeLimitPassed(WeakReference<Activity> activityReference) {
		GameSDKImpl.get().getGameWindowManager().destroy();
		final AddictionChecker currentChecker = this.checker;
		if (currentChecker != null) {
			currentChecker.finish();
		}
	}

	/**
	 * Age-limit tip buttons, always treated as coming from an exit tip.
	 */
	private void onActionEvent(WeakReference<Activity> activityReference, int action) {
		handleAction(activityReference.get(), action, true, true);
	}

	private void onPlayLimitPassed(WeakReference<Activity> activityReference) {
		GameSDKImpl.get().getGameWindowManager().destroy();
		final AddictionChecker currentChecker = this.checker;
		if (currentChecker != null) {
			currentChecker.finish();
		}
	}

	private void onAntiAddictionResult(WeakReference<Activity> activityReference, boolean isExitChecker, int action) {
		handleAction(activityReference.get(), action, false, isExitChecker);
	}

	/**
	 * The fragment commit needs an active activity whose state is not yet saved. If that is
	 * missing, or if the commit throws, the login is reported as failed with the same message.
	 */
	private static void showRealNameWindow(Activity activity, Fragment fragment) {
		if (!ActivityUtils.isActive(activity) || (Build.VERSION.SDK_INT >= 26 && activity.getFragmentManager().isStateSaved())) {
			GameSDKImpl.get().getAccount().notifyLoginFailed(-1, "实名认证窗口打开失败");
			return;
		}
		try {
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, fragment);
			transaction.commit();
		} catch (RuntimeException exception) {
			Logger.warnWithThrowable("AntiAddiction", "实名认证窗口打开失败", exception);
			GameSDKImpl.get().getAccount().notifyLoginFailed(-1, "实名认证窗口打开失败");
		}
	}


	/**
	 * Stops the checker's timers and late replies, then forgets the manager; it is a no-op when no
	 * manager exists.
	 */
	public static void release() {
		if (instance != null) {
			if (instance.checker != null) {
				instance.checker.release();
				instance.checker = null;
			}
			instance = null;
		}
	}

	/**
	 * Receives the checker's outcome: onPassed for an allowed player, or onEvent with REAL_AUTH,
	 * AGE_LIMIT or ANTI_ADDICTION and an optional bundle.
	 */
	public interface CheckListener {
		void onPassed();

		void onEvent(String event, Bundle params);
	}

	/**
	 * Tracks the shared exit event with the action name as its only parameter.
	 */
	private void reportEvent(String action) {
		JsonHelper ymParams = new JsonHelper();
		ymParams.putString("action", action);
		GameSDKImpl.trackEvent("renralix_anti_addiction_exit", ymParams);
	}


	/**
	 * Falls back from the given activity to the current one, then to getActivity(null), whose
	 * result is returned without any check.
	 */
	private Activity resolveActivity(Activity preferred) {
		if (ActivityUtils.isActive(preferred)) {
			return preferred;
		}
		Activity executor = SdkManager.getInstance().getModuleManager().getCurrentActivity();
		if (ActivityUtils.isActive(executor)) {
			return executor;
		}
		return SdkManager.getInstance().getModuleManager().getActivity(null);
	}

	/**
	 * The activity is taken on the calling thread, and the commit is posted to the main thread.
	 */
	private void showFragment(final Fragment fragment) {
		final Activity activity = SdkManager.getInstance().getModuleManager().getActivity(null);
		SdkManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				showRealNameWindow(activity, fragment);
			}
		});
	}

	/**
	 * With no activity this is handled as action 4 from the age-limit tip, which exits the app;
	 * missing params show age 0.
	 */
	void handleAgeLimit(Bundle params) {
		Activity activity = SdkManager.getInstance().getModuleManager().getActivity(null);
		if (activity == null) {
			handleAction(null, 4, true, true);
			return;
		}

		int age = params == null ? 0 : params.getInt("age");
		final WeakReference<Activity> ref = new WeakReference<>(activity);
		FragmentUiManager.showHealthGameTip(activity, 3,
				age, true,
				() -> onAgeLimitPassed(ref),
				action -> onActionEvent(ref, action));
	}

	/**
	 * Tip type 1 is the exit tip and 2 the reminder. With no activity, action 4 fails a waiting
	 * reminder check, or exits the app for the exit tip.
	 */
	void handleAntiAddiction(Bundle params) {
		boolean isExit = params != null && params.getBoolean("isExit");

		Activity activity = SdkManager.getInstance().getModuleManager().getActivity(null);
		if (activity == null) {
			handleAction(null, 4, false, isExit);
			return;
		}

		int tipType;
		if (isExit) {
			tipType = 1;
		} else {
			tipType = 2;
		}
		final Activity finalActivity = activity;
		final boolean finalIsExit = isExit;
		final WeakReference<Activity> ref = new WeakReference<>(finalActivity);
		FragmentUiManager.showHealthGameTip(activity, tipType, 0, true,
				() -> onPlayLimitPassed(ref),
				action -> onAntiAddictionResult(ref, finalIsExit, action)
		);
	}

	void handleRealAuth() {
		showFragment(new RealNameFragment());
	}

	/**
	 * Unverified users get the real-name fragment and the callback succeeds at once, with no
	 * checker. Verified users get a new checker whose events are routed below.
	 */
	void start(final Callback<Void> callback) {
		UserInfo userInfo = GameSDKImpl.get().getCurrentUser();
		if (!userInfo.isRealNameVerified()) {
			handleRealAuth();
			if (callback != null) {
				callback.onSuccess(null);
			}
			return;
		}
		finished = false;
		checker = new AddictionChecker();
		checker.start(callback, new AntiAddictionManager.CheckListener() {
			@Override
			public void onEvent(String eventType, Bundle params) {
				// Unknown event names are ignored.
				switch (eventType) {
					case "REAL_AUTH":
						handleRealAuth();
						break;
					case "AGE_LIMIT":
						handleAgeLimit(params);
						break;
					case "ANTI_ADDICTION":
						handleAntiAddiction(params);
						break;
				}
			}

			@Override
			public void onPassed() {
				if (finished) {
					return;
				}
				finished = true;
				GameSDKImpl.trackEvent("renralix_check_addiction_success", null);
				UserInfo userInfo = GameSDKImpl.get().getCurrentUser();
				GameSDKImpl.get().getAccount().onLoginComplete(userInfo);
			}
		});
	}
}
