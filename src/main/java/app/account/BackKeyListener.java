/*
 * Base class for a module's hooks into the host activity: an ActivityLifecycleCallbacks with empty
 * lifecycle methods, plus key, result, new-intent and permission hooks. Key handling is a two-step
 * chain: onKeyDown delegates to onBackKeyDown, and a false return leaves the key to the activity.
 */
package app.account;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Listener registered through {@link SdkManager#registerListener}. The module manager
 * ({@link ActivityUtils}) forwards the application's activity lifecycle to it, together with the
 * key, activity-result, new-intent and permission-result calls that the host activity passes on.
 * Every method does nothing by default, so a subclass overrides only what it needs.
 */
public class BackKeyListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Returns true to consume the key. The default asks {@link #onBackKeyDown}, so overriding either
     * one is enough.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A subclass that overrides onKeyDown without calling super cuts this link, so its own
        // onBackKeyDown is then never reached through this path.
        return onBackKeyDown(keyCode, event);
    }

    /**
     * Same meaning as {@link #onKeyDown}; returns false by default, so the key passes on.
     */
    public boolean onBackKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    /**
     * Empty lifecycle bodies mean that registering the listener has no effect until a subclass
     * overrides one of them.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
