/*
 * Static window and process helpers for the game. The configureWindow family hides the system bars
 * through whichever API the running version offers and extends content into the cutout. closeApp
 * and restartApp end the process, after finishing the task or after starting the launcher activity
 * again. Several methods are pure aliases that forward to one implementation, so a change in
 * configureWindow or restartApp reaches all of their callers.
 */
package app.cps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.account.ActivityUtils;

import log.Logger;

/**
 * 窗口与应用进程相关的工具方法：全屏沉浸、屏幕方向、结束与重启应用。
 */
public final class WindowUtils {

    private WindowUtils() {}

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Same as {@link ActivityUtils#isForeground()}. */
    public static boolean isForeground() {
        return ActivityUtils.isForeground();
    }

    /**
     * The orientation the activity requested, as an ActivityInfo.SCREEN_ORIENTATION_* value, so 0
     * means landscape.
     */
    public static int getScreenOrientation(Activity activity) {
        // Reads the requested orientation, not the current rotation; an activity that never set
        // one returns SCREEN_ORIENTATION_UNSPECIFIED, which is -1.
        return activity.getRequestedOrientation();
    }

    /** Same as {@link #getScreenOrientation}. */
    public static int getOrientation(Activity activity) {
        return getScreenOrientation(activity);
    }

    /**
     * Hides the status and navigation bars; a swipe shows them only for a moment.
     */
    public static void hideSystemUi(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Letting the content lay out behind the bars keeps the game from resizing when the
            // bars are hidden or briefly shown.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Below API 30 this flag set hides the bars, and the LAYOUT flags lay the content out
            // as if the bars were absent; IMMERSIVE_STICKY makes a swipe show them only briefly.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Full-screen game window: bars hidden and, from API 28, content drawn into the display
     * cutout.
     */
    public static void configureWindow(Window window) {
        if (window == null) {
            return;
        }
        hideSystemUi(window);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // SHORT_EDGES lets the content extend into the cutout area on the short edges of the
            // screen.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Changing the attributes object alone does not update the window; setAttributes
            // applies the change.
            window.setAttributes(attributes);
        }
    }

    /** Same as {@link #configureWindow}. */
    public static void setupWindow(Window window) {
        configureWindow(window);
    }

    /** Same as {@link #configureWindow}; used for SDK dialogs so they keep the game full screen. */
    public static void applyWindowStyle(Window window) {
        configureWindow(window);
    }

    public static void finishActivity(Activity activity) {
        // Skipping an activity that is already finishing avoids a second finish call.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every activity of the task and ends the process.
     */
    public static void closeApp(Activity activity) {
        Logger.info("WindowUtils", "closeApp");
        if (activity != null) {
            // A null activity skips the finish step; the process is ended either way.
            activity.finishAffinity();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if killProcess has not already ended the process.
        System.exit(0);
    }

    /**
     * Starts the launcher activity in a new task, then ends this process. Needs a launcher
     * activity in the package; without one only the process ends.
     */
    public static void restartApp(Context context) {
        Logger.info("WindowUtils", "restartApp");
        if (context != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // NEW_TASK is needed when context is not an activity, and CLEAR_TASK removes the
                // existing task's activities so the launcher activity starts alone.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Used after a switch-account logout when the config asks for a restart
     * (switch_account_restart): the game starts again from its launcher activity.
     */
    public static void openAddictionWindow(Activity activity) {
        restartApp(activity);
    }
}
