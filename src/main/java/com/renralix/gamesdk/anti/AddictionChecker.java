/*
 * Decides whether the current player may keep playing. start fetches the play log, and parseStatus
 * reads age, totals, hour, weekday and holiday flags, then either passes the player or raises
 * REAL_AUTH, AGE_LIMIT or ANTI_ADDICTION to the listener. While a minor is inside the allowed
 * slot, a timer posts the play log every minute. Failed requests retry every ten seconds or wait
 * for the network to return. The completed flag lets complete deliver success only once, and
 * release turns later replies and timer ticks into no-ops.
 */
package com.renralix.gamesdk.anti;

import android.net.Network;
import android.os.Bundle;

import app.res2.Callback;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.net.AccountApi;
import http.ResponseCallback;
import log.Logger;
import model.UserInfo;
import app.account.AppConfig;
import app.cps.NetworkMonitor;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AddictionChecker {

	/**
	 * Event names the listener switches on; they must match the cases in
	 * AntiAddictionManager.start.
	 */
	private static final String EVENT_REAL_AUTH = "REAL_AUTH";
	private static final String EVENT_AGE_LIMIT = "AGE_LIMIT";
	private static final String EVENT_ANTI_ADDICTION = "ANTI_ADDICTION";

	/**
	 * Test switches read only when AppConfig reports a dev build; they are public and static, so
	 * they affect every checker.
	 */
	public static boolean mockAdult = false;
	public static boolean mockHoliday = false;
	public static boolean mockChild = false;
	public static boolean mockOther = false;
	public static boolean mockTeen = false;

	/**
	 * In dev builds only, this forces age 18 for mockAdult, or age 8 for the holiday, child or
	 * teen switches, and returns whether an age was forced. mockAdult wins when several switches
	 * are set.
	 */
	public static boolean applyMockAge(UserInfo userInfo) {
		if (AppConfig.getInstance().isDev()) {
			if (mockAdult) {
				userInfo.setAge(18);
				return true;
			} else if (mockHoliday || mockChild || mockTeen) {
				userInfo.setAge(8);
				return true;
			}
		}

		return false;
	}

	private Timer playTimer;
	private Timer retryTimer;
	private AntiAddictionManager.CheckListener listener;
	/**
	 * Guards waiting, completed and pendingCallback, so the hand-off in complete, fail and
	 * notifyIfWaiting happens in one step.
	 */
	private final Object lock = new Object();
	/**
	 * True only while the non-exit reminder is shown and the check waits for the player to close
	 * it.
	 */
	private boolean waiting;
	/**
	 * Never reset, so complete delivers success at most once per checker; fail also sets it.
	 */
	private boolean completed;
	/**
	 * Volatile because network callbacks and Timer threads read it without the lock.
	 */
	private volatile boolean released;
	private Callback<Void> pendingCallback;
	/**
	 * Set once a getPlayLog reply has arrived or failed. The first failure before that is reported
	 * to pendingCallback instead of being retried.
	 */
	private boolean offline;
	/**
	 * Makes sure the non-exit reminder is raised once; later in-slot results only keep the poll
	 * timer running.
	 */
	private boolean playTimerStarted;
	/**
	 * Registered when a request fails with no network; when the network next becomes available it
	 * fetches the status again and removes itself.
	 */
	private final NetworkMonitor.NetworkListener networkCallback = new NetworkMonitor.NetworkListener() {
		@Override
		public void onAvailable2(Network network) {
			refreshStatus();
			NetworkMonitor.removeListener(this);
		}

		@Override
		public void onLost2(Network network) {
		}
	};

	private void markWaiting() {
		synchronized (lock) {
			waiting = true;
		}
	}

	/**
	 * Posts the play log on each poll tick. Success re-runs parseStatus and stops any retry.
	 * Failure either waits for the network or starts the ten-second retry, which calls
	 * refreshStatus rather than this method.
	 */
	private void queryStatus() {
		AccountApi.addPlayLog(new ResponseCallback() {
			@Override
			public void onSuccess(String data) {
				if (released) {
					return;
				}
				parseStatus(data);
				stopRetryTimer();
			}

			@Override
			public void onFail(int code, String message) {
				if (released) {
					return;
				}
				if (!NetworkMonitor.isNetworkAvailable()) {
					stopRetryTimer();
					NetworkMonitor.addListener(networkCallback);
				} else {
					startRetryTimer();
				}
			}
		});
	}

	private void notifyPassed() {
		if (listener != null) {
			listener.onPassed();
		}
	}

	private void clearWaiting() {
		synchronized (lock) {
			waiting = false;
		}
	}

	/**
	 * Drops the callback and listener so later events go nowhere; it does not touch completed or
	 * the timers.
	 */
	private void reset() {
		synchronized (lock) {
			waiting = false;
			pendingCallback = null;
			listener = null;
		}
	}

	/**
	 * The callback is taken under the lock but invoked outside it, so code the callback runs does
	 * not execute while holding the lock.
	 */
	private void complete() {
		Callback<Void> callback;
		synchronized (lock) {
			if (completed) {
				return;
			}
			completed = true;
			callback = pendingCallback;
			pendingCallback = null;
		}
		if (callback != null) {
			callback.onSuccess(null);
		}
	}

	private void parseStatus(String responseBody) {
		// A null body is ignored, with no event and no callback.
		if (responseBody == null) {
			return;
		}

		try {
			JSONObject response = new JSONObject(responseBody);
			// Every key below is required; a missing or mistyped one throws JSONException and
			// fails pendingCallback.
			JSONObject data = applyMock(response.getJSONObject("data"));
			int age = data.getInt("age");
			int sumOfDay = data.getInt("sum");
			int sumOfMonth = data.getInt("num");
			int playMax = data.getInt("play_limit");
			int hour = data.getInt("now");
			int isRealAuth = data.getInt("is_real_auth");
			int uid = data.getInt("user_id");
			int currentDayOfWeek = data.getInt("weekDay");
			boolean isHoliday = data.getBoolean("is_holiday");
			int playAgeLimit = data.getInt("play_age_limit");

			// The server age is written to the current user, so a later refreshStatus with age 18
			// or more passes without a request.
			UserInfo info = GameSDKImpl.get().getCurrentUser();
			info.setAge(age);

			// Branches are tested in order: not real-name verified, adult, under the age limit,
			// outside the play slot, inside it.
			if (isRealAuth == 0) {
				notifyEvent(EVENT_REAL_AUTH, null);
				complete();
				reset();
			} else if (age >= 18) {
				notifyPassed();
				complete();
				reset();
			} else if (playAgeLimit > age) {
				clearWaiting();
				Bundle bundle = new Bundle();
				bundle.putInt("age", playAgeLimit);
				notifyEvent(EVENT_AGE_LIMIT, bundle);
				complete();
				stopPlayTimer();
				reset();
			} else {
				// 不在允许的游戏时段内，提示退出游戏
				if ((currentDayOfWeek < 5 && !isHoliday) || hour != 20) {
					// This exit branch is taken unless now is 20 and either weekDay is 5 or more
					// or is_holiday is true. For example, weekDay 6 at hour 20 plays on, but
					// weekDay 6 at hour 21, or weekDay 2 at hour 20 on a non-holiday, exits.
					clearWaiting();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isExit", true);
					notifyEvent(EVENT_ANTI_ADDICTION, bundle);
					complete();
					stopPlayTimer();
					reset();
				} else {// 展示提醒页面，并启动定时检查
					// On the first in-slot result, this marks waiting and shows the reminder with
					// isExit false. pendingCallback stays open until the player closes the
					// reminder or fail runs.
					if (!playTimerStarted) {
						markWaiting();
						Bundle bundle = new Bundle();
						bundle.putBoolean("isExit", false);
						notifyEvent(EVENT_ANTI_ADDICTION, bundle);
						// The listener may release this checker while handling the event;
						// returning here keeps a released checker from starting its timer.
						if (released) {
							return;
						}
						playTimerStarted = true;
					}
					// Called on every in-slot result, but it creates a timer only when none is
					// running.
					startPlayTimer();
				}
			}
		} catch (JSONException ex) {
			Logger.logUnhandled(ex);
			// A parse error fails the pending callback with the exception text, and no event is
			// raised.
			Callback<Void> callback = pendingCallback;
			if (callback != null) {
				callback.onFailure(-1, ex.getMessage());
			}
		}
	}

	/**
	 * In dev builds only, this overwrites parsed fields in place. mockChild gives age 10 at hour 8
	 * on weekDay 2, which exits unless the server's limit is above 10. mockHoliday gives age 10
	 * with limit 12, which raises AGE_LIMIT. mockTeen gives age 16, limit 12, hour 20 on a
	 * holiday, which shows the reminder and starts the poll.
	 */
	private JSONObject applyMock(JSONObject data) {
		if (AppConfig.getInstance().isDev()) {
			try {
				if (mockChild) {
					data.put("age", 10);
					data.put("now", 8);
					data.put("weekDay", 2);
					data.put("is_holiday", false);
				} else if (mockHoliday) {
					data.put("age", 10);
					data.put("now", 20);
					data.put("weekDay", 6);
					data.put("is_holiday", true);
					data.put("play_age_limit", 12);
				} else if (mockTeen) {
					data.put("age", 16);
					data.put("now", 20);
					data.put("weekDay", 6);
					data.put("is_holiday", true);
					data.put("play_age_limit", 12);
				}
			} catch (JSONException ex) {
				Logger.logUnhandled(ex);
			}
		}
		return data;
	}

	private void startPlayTimer() {
		if (playTimer == null) {
			playTimer = new Timer();
			// The first tick comes after one minute and then one follows every minute, on the
			// Timer's own background thread.
			playTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (released) {
						return;
					}
					queryStatus();
				}
			}, MINUTES, MINUTES);
		}
	}

	private void startRetryTimer() {
		if (retryTimer == null) {
			retryTimer = new Timer();
			// Retries every ten seconds until a reply succeeds and stopRetryTimer cancels it.
			retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (released) {
						return;
					}
					refreshStatus();
				}
			}, RETRY_INTERVAL_MS, RETRY_INTERVAL_MS);
		}
	}

	private void notifyEvent(String eventType, Bundle params) {
		if (listener != null) {
			listener.onEvent(eventType, params);
		}
	}

	/**
	 * Poll period and retry period in milliseconds: 60 s and 10 s.
	 */
	private static final long MINUTES = 60000L;
	private static final long RETRY_INTERVAL_MS = 10000L;

	public void stopRetryTimer() {
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}

	public void stopPlayTimer() {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}
	}

	/**
	 * Entry point and retry target. A player already known to be an adult, from an earlier parse
	 * or mock, passes without a network call; otherwise the play log is fetched with getPlayLog.
	 */
	public void refreshStatus() {
		UserInfo userInfo = GameSDKImpl.get().getCurrentUser();
		if (userInfo.getAge() >= 18) {
			notifyPassed();
			complete();
			reset();
			return;
		}
		AccountApi.getPlayLog(new ResponseCallback() {
			@Override
			public void onSuccess(String data) {
				if (released) {
					return;
				}
				offline = true;
				parseStatus(data);
				stopRetryTimer();
			}

			@Override
			public void onFail(int code, String message) {
				if (released) {
					return;
				}
				// The first failure with no earlier reply goes to pendingCallback and stops; later
				// failures retry or wait for the network.
				if (!offline) {
					offline = true;
					if (pendingCallback != null) {
						pendingCallback.onFailure(code, message);
					}
					return;
				}
				if (!NetworkMonitor.isNetworkAvailable()) {
					stopRetryTimer();
					NetworkMonitor.addListener(networkCallback);
				} else {
					startRetryTimer();
				}
			}
		});
	}

	/**
	 * The callback and listener are set before refreshStatus because the adult path uses them
	 * synchronously.
	 */
	public void start(Callback<Void> callback, AntiAddictionManager.CheckListener listener) {
		this.pendingCallback = callback;
		this.listener = listener;
		refreshStatus();
	}

	/**
	 * Runs when the player closes the reminder. Only a waiting, unreleased checker passes the
	 * player and completes; otherwise nothing happens.
	 */
	public void notifyIfWaiting() {
		synchronized (lock) {
			if (released) {
				return;
			}
			if (!waiting) {
				return;
			}
			waiting = false;
		}
		notifyPassed();
		complete();
	}

	/**
	 * Ends a waiting check with an error in one locked step: it marks the checker released and
	 * completed and detaches the listener and callback, then stops both timers and the network
	 * listener. It returns false and does nothing when the checker is not waiting or is already
	 * released.
	 */
	public boolean fail(int code, String message) {
		Callback<Void> callback;
		synchronized (lock) {
			if (released || !waiting) {
				return false;
			}
			released = true;
			waiting = false;
			completed = true;
			callback = pendingCallback;
			pendingCallback = null;
			listener = null;
		}
		stopPlayTimer();
		stopRetryTimer();
		NetworkMonitor.removeListener(networkCallback);
		if (callback != null) {
			try {
				callback.onFailure(code, message);
			} catch (Exception ex) {
				Logger.logUnhandled(ex);
			}
		}
		return true;
	}

	/**
	 * released is set first so replies and timer ticks already in flight return early;
	 * pendingCallback is dropped without being called.
	 */
	public void release() {
		released = true;
		stopPlayTimer();
		stopRetryTimer();
		reset();
	}

	/**
	 * Delivers success to pendingCallback without raising onPassed; it is a no-op if the checker
	 * has already completed.
	 */
	public void finish() {
		complete();
	}
}
