/*
 * Polls a remote endpoint for holiday, weekday and current-hour fields, and either keeps polling
 * or reports a workday to a listener. start makes the first fetch and registers an activity
 * lifecycle callback: pausing cancels the polling timer and resuming fetches again. A fetch that
 * finds a holiday, or a weekDay of 5 or more, together with now equal to 20 starts a timer that
 * repeats the fetch. Any other successful result cancels that timer and calls onWorkday.
 */
package app.sdk;

import android.app.Activity;

import app.account.BackKeyListener;
import app.account.SdkManager;
import app.cps.JsonHelper;
import http.ResponseCallback;
import app.bamboo.BambooApi;
import log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 时间段监控类
 * 定期检查当前是否处于节假日或周末的 20 点
 * 不在该时段时通知监听器
 */
public class HolidayMonitor {

    /**
     * Null whenever no polling is running; startTimer only creates a timer while this is null, so
     * repeated matching fetches never stack timers.
     */
    private Timer timer;
    private HolidayListener listener;

    private final BackKeyListener lifecycleCallback = new BackKeyListener() {

        @Override
        public void onActivityPaused(Activity activity) {
            stopTimer(); // 监听到 Activity 切到后台时, 停止定时器
        }

        @Override
        public void onActivityResumed(Activity activity) {
            fetchHoliday(); // 监听到 Activity 切到前台时, 获取节假日与当前时间的信息
        }
    };

    private void stopTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // The first run comes after 300000 ms and then repeats every 300000 ms, which is five
            // minutes. Each run calls fetchHoliday on the timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchHoliday();
                }
            }, 300000, 300000);
        }
    }

    private void fetchHoliday() {
        BambooApi.getPlayLog(new ResponseCallback() {
            @Override
            public void onSuccess(String res) {

                JsonHelper data = new JsonHelper(res).getObject("data");
                boolean holiday = data.getBoolean("is_holiday", false);
                // The -1 defaults can never satisfy the check below, so missing fields fall
                // through to stop-and-notify. For example, weekDay 6 with now 20 keeps polling,
                // while weekDay 3 with now 20 calls onWorkday.
                int now = data.getInt("now", -1);
                int week_day = data.getInt("weekDay", -1);

                if ((holiday || week_day >= 5) && now == 20) {
                    startTimer(); // 节假日或 weekDay >= 5 的 20 点, 开始走计时器定期重新检查
                    return;
                }

                stopTimer();

                if (listener != null) {
                    listener.onWorkday();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // 请求失败时不做处理.
            }
        });
    }

    public interface HolidayListener {
        void onWorkday();
    }

    public void start(int hitLinePercent, HolidayListener holiday) {
        // Values of 18 or more return before any fetch or registration, so the listener is never
        // set or called.
        if (hitLinePercent >= 18) return;

        this.listener = holiday;

        fetchHoliday();

        SdkManager.getInstance().registerListener(lifecycleCallback);
    }
}
