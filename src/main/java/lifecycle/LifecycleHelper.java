/*
 * Counts started activities to tell foreground from background: the first start fires ta_app_start
 * and records the time, and the stop that brings the count back to zero fires ta_app_end with the
 * elapsed seconds. start must run once to register with the Application, and events come only
 * after that. setDeviceLaunch affects only the next start event, since that event clears the flag.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the app's foreground and background switches into analytics events: "ta_app_start" when
 * the first activity starts (with whether it resumed from the background and whether this is the
 * device's first launch), "ta_app_end" with the foreground duration in seconds when the last one
 * stops. The package ad position is set once on the user at start.
 */
public class LifecycleHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Sink for the analytics calls: this class builds the JSON, and the listener sends it.
     */
    public interface Listener {
        void taEvent(String eventName, JSONObject properties);

        void taUserSetOnce(JSONObject properties);
    }

    private static final String TAG = "LifecycleHelper";

    private final Listener listener;
    private boolean started;
    private boolean deviceLaunch;
    /**
     * False until the count first returns to zero, so the very first ta_app_start reports
     * #resume_from_background as false.
     */
    private boolean wasInBackground;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means the app is in
     * the background.
     */
    private int startedActivities;
    private long foregroundSince;

    public LifecycleHelper(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only the first call registers; later calls do nothing.
     */
    public synchronized void start(Context context, String adPosition) {
        // A null context returns without setting started, so a later call with a context can still
        // register.
        if (started || context == null) {
            return;
        }
        started = true;
        if (!TextUtils.isEmpty(adPosition)) {
            listener.taUserSetOnce(properties("ad_position", adPosition));
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Marks the next start event as the device's first launch.
     */
    public void setDeviceLaunch(boolean first) {
        deviceLaunch = first;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the step from 0 to 1 opens a
        // foreground session.
        if (startedActivities++ == 0) {
            foregroundSince = SystemClock.elapsedRealtime();
            JSONObject props = properties("#resume_from_background", wasInBackground);
            putQuietly(props, "is_first_launch", deviceLaunch);
            deviceLaunch = false;
            listener.taEvent("ta_app_start", props);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The positive check keeps the count from going negative when an activity that started
        // before registration later stops.
        if (startedActivities > 0 && --startedActivities == 0) {
            wasInBackground = true;
            // Example: started at 10000 ms and stopped at 73500 ms gives 63.5 seconds.
            double seconds = (SystemClock.elapsedRealtime() - foregroundSince) / 1000.0;
            listener.taEvent("ta_app_end", properties("#duration", seconds));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private static JSONObject properties(String key, Object value) {
        JSONObject object = new JSONObject();
        putQuietly(object, key, value);
        return object;
    }

    /**
     * A failed put is logged and the key left out, so the event is still sent.
     */
    private static void putQuietly(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Logger.error(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }
}
