/*
 * Shows a small, non-focusable loading indicator centred on the screen over an activity's window.
 * show returns early if a progress bar is already visible, and showPopup builds the popup only
 * when none exists, so repeated calls create one popup. The first showPopup registers a listener
 * with SdkManager that dismisses the popup when an activity is destroyed. hide dismisses it and
 * clears both fields, so the next show builds a new popup.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooViewIds;

import app.account.ActivityUtils;
import app.account.BackKeyListener;
import app.account.SdkManager;
import app.cps.DeviceInfo;

import log.Logger;

public class LoadingPopup {
    private PopupWindow popup;
    private ProgressBar progressBar;
    private BackKeyListener destroyListener;

    /**
     * Both fields are cleared, so a later show goes through showPopup and builds a fresh window.
     */
    private void dismissPopup() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    private void showPopup(Activity activity) {
        // A popup that already exists is kept, so repeated calls never stack windows.
        if (popup != null) return;
        if (activity == null) return;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View loadingView = layoutInflater.inflate(BambooLayoutIds.bamboo_core_sdk_loading, null);
        // Measuring with UNSPECIFIED gives the layout's natural size, which is used both as the
        // window size and to centre it.
        loadingView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = loadingView.getMeasuredHeight();
        int width = loadingView.getMeasuredWidth();
        Point screenSize = DeviceInfo.getScreenSize();
        // Centres on the screen: for a 1080×2400 screen and a 200×120 view, x = 540 − 100 = 440
        // and y = 1200 − 60 = 1140.
        int y = screenSize.y / 2 - height / 2;
        int x = screenSize.x / 2 - width / 2;
        popup = new PopupWindow();
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setContentView(loadingView);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        try {
            // If the given activity is no longer valid, the module manager's top activity is used
            // instead; if that is invalid too, the given one is still tried and any exception is
            // logged.
            if (!ActivityUtils.isActivityValid(activity)) {
                Activity top = SdkManager.getInstance().getModuleManager().getTopActivity();
                if (ActivityUtils.isActivityValid(top)) {
                    activity = top;
                }
            }
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
            progressBar = loadingView.findViewById(BambooViewIds.renralix_bamboo_sdk_progress_bar);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        // Registered at most once per instance, and it dismisses on the destruction of any
        // activity, not only the one the popup is shown on.
        if (destroyListener == null) {
            destroyListener = new BackKeyListener() {
                @Override
                public void onActivityDestroyed(Activity activity) {
                    LoadingPopup.this.dismissPopup();
                }
            };
            SdkManager.getInstance().registerListener(destroyListener);
        }
    }

    public void hide() {
        dismissPopup();
    }

    public void show(Activity activity) {
        // A visible bar means the popup is already showing; a hidden one is made visible again
        // before showPopup checks for the window.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        showPopup(activity);
    }
}
