package app.account;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import log.Logger;

/**
 * The module manager held by {@link SdkManager}. It tracks the application's activities (the most
 * recently resumed one is on top), counts started activities to tell whether the app is in the
 * foreground, and forwards lifecycle, key and result calls to the registered
 * {@link BackKeyListener}s. Not the same class as app.util.ActivityUtils.
 */
public class ActivityUtils {

    private static final String TAG = "ActivityUtils";

    /** Oldest first; the last entry is the current activity. */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();
    /** Copy-on-write, so a listener may unregister itself while being called. */
    private final List<BackKeyListener> listeners = new CopyOnWriteArrayList<>();
    private final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    private Application application;
    private int startedCount;
    private volatile boolean debugMode;

    /**
     * Registers the lifecycle callbacks with the application. Later calls with the same
     * application do nothing, so the callbacks are never registered twice.
     */
    public void initApplication(Application app) {
        if (app == null) {
            return;
        }
        synchronized (this) {
            if (application == app) {
                return;
            }
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            application = app;
        }
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * The application given to initApplication, or SdkManager's context before that.
     */
    public Context getAppContext() {
        Application app = application;
        if (app != null) {
            return app;
        }
        return SdkManager.getInstance().getContext();
    }

    public void registerListener(BackKeyListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(BackKeyListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Asks the listeners, newest first, and stops at the first one that consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BackKeyListener[] snapshot = listeners.toArray(new BackKeyListener[0]);
        for (int i = snapshot.length - 1; i >= 0; i--) {
            BackKeyListener listener = snapshot[i];
            if (listener.onKeyDown(keyCode, event)) {
                debugLog("key " + keyCode + " consumed by " + listener);
                return true;
            }
        }
        return false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BackKeyListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (BackKeyListener listener : listeners) {
            listener.onNewIntent(activity, intent);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        for (BackKeyListener listener : listeners) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * The game activities call this after a back press. Entries for activities that are gone are
     * dropped, so getCurrentActivity does not return one that the back press closed.
     */
    public void onResume() {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity == null || activity.isDestroyed()) {
                    activities.remove(i);
                }
            }
        }
    }

    /**
     * When on, lifecycle and key events handled here are written to the debug log.
     */
    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    /**
     * The most recently resumed activity that is not destroyed, or null.
     */
    public Activity getCurrentActivity() {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity != null && !activity.isDestroyed()) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * The activity below the current one, or null.
     */
    public Activity getPreviousActivity() {
        boolean currentSeen = false;
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity == null || activity.isDestroyed()) {
                    continue;
                }
                if (currentSeen) {
                    return activity;
                }
                currentSeen = true;
            }
        }
        return null;
    }

    /**
     * The top-most valid activity (not finishing, not destroyed), or null.
     */
    public Activity getTopActivity() {
        return getTopActivity(null);
    }

    /**
     * Returns preferred when it is valid, otherwise the top-most valid activity, or null.
     */
    public Activity getTopActivity(Activity preferred) {
        if (isValid(preferred)) {
            return preferred;
        }
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (isValid(activity)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /** Same as {@link #getTopActivity(Activity)}. */
    public Activity getActivity(Activity preferred) {
        return getTopActivity(preferred);
    }

    /** Same as {@link #getTopActivity(Activity)}. */
    public Activity resolveActivity(Activity preferred) {
        return getTopActivity(preferred);
    }

    /**
     * True while at least one activity of the app is started.
     */
    private boolean isInForeground() {
        synchronized (activities) {
            return startedCount > 0;
        }
    }

    /**
     * Non-null, not finishing and not destroyed.
     */
    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Same as {@link #isValid}. */
    public static boolean isActivityValid(Activity activity) {
        return isValid(activity);
    }

    /** Same as {@link #isValid}. */
    public static boolean isActive(Activity activity) {
        return isValid(activity);
    }

    /** Same as {@link #isValid}. */
    public static boolean isAlive(Activity activity) {
        return isValid(activity);
    }

    /**
     * True when the module manager knows a valid activity.
     */
    public static boolean hasTopActivity() {
        return SdkManager.getInstance().getModuleManager().getTopActivity(null) != null;
    }

    /**
     * True while an activity of the app is started. False before initApplication has run.
     */
    public static boolean isForeground() {
        return SdkManager.getInstance().getModuleManager().isInForeground();
    }

    /** Same as {@link #isForeground}. */
    public static boolean isAppForeground() {
        return isForeground();
    }

    private void moveToTop(Activity activity) {
        synchronized (activities) {
            removeEntry(activity);
            activities.add(new WeakReference<>(activity));
        }
    }

    private void addIfAbsent(Activity activity) {
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                if (ref.get() == activity) {
                    return;
                }
            }
            activities.add(new WeakReference<>(activity));
        }
    }

    /** Removes the activity and any cleared references. */
    private void removeEntry(Activity activity) {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity tracked = activities.get(i).get();
                if (tracked == null || tracked == activity) {
                    activities.remove(i);
                }
            }
        }
    }

    private void debugLog(String message) {
        if (debugMode) {
            Logger.debugWithTag(TAG, message);
        }
    }

    /**
     * Updates the activity stack and the started count, then passes each event to the listeners.
     * An activity created before registration is added when it starts or resumes.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            addIfAbsent(activity);
            debugLog("created " + activity);
            for (BackKeyListener listener : listeners) {
                listener.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            addIfAbsent(activity);
            synchronized (activities) {
                startedCount++;
            }
            for (BackKeyListener listener : listeners) {
                listener.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moveToTop(activity);
            debugLog("resumed " + activity);
            for (BackKeyListener listener : listeners) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (BackKeyListener listener : listeners) {
                listener.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (activities) {
                // Stays at 0 when the matching start happened before registration.
                if (startedCount > 0) {
                    startedCount--;
                }
            }
            for (BackKeyListener listener : listeners) {
                listener.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (BackKeyListener listener : listeners) {
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            removeEntry(activity);
            debugLog("destroyed " + activity);
            for (BackKeyListener listener : listeners) {
                listener.onActivityDestroyed(activity);
            }
        }
    }
}
