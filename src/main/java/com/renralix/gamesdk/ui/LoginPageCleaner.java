/*
 * Removes SDK login pages from one host activity and then deregisters itself. GameWindowManager
 * registers it in activityCallbacks and as an SDK lifecycle listener and posts it once, and each
 * resume of the tracked activity posts it again. run pops the "RenralixBackStack" entry, removes
 * the remaining fragments from the SDK UI package and clears the manager's currentFragment when it
 * lives in the same FragmentManager. Across a configuration change it follows the recreated
 * activity, matched by class, task id and saved state.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;

import app.account.ActivityUtils;
import app.account.BackKeyListener;
import app.account.SdkManager;
import log.Logger;

class LoginPageCleaner extends BackKeyListener implements Runnable {
        /**
         * Weak, so the cleaner never keeps a destroyed activity alive; it is replaced when the
         * activity is recreated.
         */
        private WeakReference<Activity> activityRef;
        /**
         * The class and task id of the first activity identify its recreated instance in
         * onActivityCreated.
         */
        private final Class<?> activityClass;
        private final int activityTaskId;
        /**
         * Set while the tracked activity is being recreated for a configuration change; run does
         * nothing until the new instance is adopted.
         */
        private boolean pendingRecreate;
        final GameWindowManager outer;

        LoginPageCleaner(GameWindowManager outer, Activity activity) {
            this.outer = outer;
            this.activityRef = new WeakReference<>(activity);
            this.activityClass = activity.getClass();
            this.activityTaskId = activity.getTaskId();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // A non-null bundle marks a restored instance, so a fresh launch of the same class in
            // the same task is not adopted. The map entry moves to the new instance so run's
            // membership check passes again.
            if (this.pendingRecreate && bundle != null
                    && activity.getClass() == this.activityClass
                    && activity.getTaskId() == this.activityTaskId) {
                GameWindowManager.getActivityCallbacks(outer).remove(this.activityRef.get());
                this.activityRef = new WeakReference<>(activity);
                this.pendingRecreate = false;
                GameWindowManager.getActivityCallbacks(outer).put(activity, this);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == this.activityRef.get()) {
                // A configuration change keeps the cleaner for the next instance. A real destroy
                // drops the map entry and stops listening.
                if (activity.isChangingConfigurations()) {
                    this.pendingRecreate = true;
                } else {
                    GameWindowManager.getActivityCallbacks(outer).remove(activity);
                    SdkManager.getInstance().unregisterListener(this);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == this.activityRef.get()) {
                SdkManager.getMainHandler().post(this);
            }
        }

        @Override
        public void run() {
            // Waits for the recreated activity, whose resume posts run again.
            if (this.pendingRecreate) {
                return;
            }
            Activity activity = this.activityRef.get();
            // Stops if this cleaner was displaced, for example by replaceFragment after it showed
            // a new SDK page, so that page is not removed.
            if (GameWindowManager.getActivityCallbacks(outer).get(activity) != this) {
                return;
            }
            if (!ActivityUtils.isValid(activity)) {
                GameWindowManager.getActivityCallbacks(outer).remove(activity);
                SdkManager.getInstance().unregisterListener(this);
                return;
            }
            FragmentManager fm = activity.getFragmentManager();
            if (fm != null) {
                // Fragment 操作依赖 FragmentManager 状态，跳过已保存状态可避免 IllegalStateException
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fm.isStateSaved()) {
                    Logger.info("GameWindowManager", "页面状态已保存，等待原宿主恢复后清理登录页面");
                    return;
                }

                try {
                    // Popping runs fragment callbacks synchronously, so registration is checked
                    // again afterwards.
                    fm.popBackStackImmediate("RenralixBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (GameWindowManager.getActivityCallbacks(outer).get(activity) != this) {
                        return;
                    }

                    FragmentTransaction trans = fm.beginTransaction();
                    boolean removed = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        List<Fragment> fragments = fm.getFragments();
                        if (fragments != null) {
                            for (Fragment f : fragments) {
                                // Any fragment whose class name contains the SDK UI package counts
                                // as an SDK page, including pages that are not on the back stack.
                                if (f.getClass().getName().contains("com.renralix.gamesdk.ui")) {
                                    trans.remove(f);
                                    removed = true;
                                }
                            }
                        }
                    } else {
                        // Before API 26 only the fragment in the SDK container can be found.
                        int fid = GameWindowManager.getContainerIdOf(outer, activity);
                        Fragment f = fm.findFragmentById(fid);
                        if (f != null && f.getClass().getName().contains("com.renralix.gamesdk.ui")) {
                            trans.remove(f);
                            removed = true;
                        }
                    }

                    if (removed) {
                        // Allowing state loss keeps the removal from throwing if state was saved
                        // after the earlier check.
                        trans.commitAllowingStateLoss();
                    }
                    if (GameWindowManager.getCurrentFragment(outer) != null && GameWindowManager.getCurrentFragment(outer).getFragmentManager() == fm) {
                        GameWindowManager.setCurrentFragment(outer, null);
                    }
                } catch (IllegalStateException exception) {
                    Logger.warn("GameWindowManager", "Fragment 暂不可清理，等待原宿主恢复后重试");
                    Logger.logUnhandled(exception);
                    return;
                }
            }
            // Cleaning is done or there was nothing to clean, so the cleaner leaves the map and
            // stops receiving lifecycle events.
            GameWindowManager.getActivityCallbacks(outer).remove(activity);
            SdkManager.getInstance().unregisterListener(this);
        }
}
