/*
 * Shows a loading popup centred over an activity window, blocks back presses and outside touches,
 * and tears the popup down again. show() inflates and measures the loading layout. showPopup()
 * then builds a focusable PopupWindow at that measured size and anchors it on the activity
 * resolved through SdkManager, returning null when that window is unusable. The popupWindow and
 * loadingView fields hold the current popup. dismiss() clears them at once and posts the UI
 * teardown to the main handler. The dismiss listener clears them only if they still point at the
 * popup being dismissed.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.account.ActivityUtils;
import app.account.SdkManager;
import log.Logger;
import app.res2.LayoutRes;
import app.res2.ViewIds;

public class LoadingGameWindow implements View.OnKeyListener {
    /**
     * Popup currently shown, or null. show() sets it; dismiss() or the dismiss listener clears it.
     */
    private PopupWindow popupWindow;
    /**
     * Inflated loading layout. Its measured size sets the popup size, and isLoadingVisible()
     * checks its progress bar's visibility.
     */
    private View loadingView;

    /**
     * Needs loadingView measured first, because the popup width and height come from its measured
     * size. Returns null without showing anything when the resolved activity is invalid,
     * destroyed, unattached or lacks a window token, or when showAtLocation throws.
     */
    private PopupWindow showPopup(View contentView, Activity activity) {
        int popupHeight = this.loadingView.getMeasuredHeight();
        int popupWidth = this.loadingView.getMeasuredWidth();
        View screen = activity.getWindow().getDecorView();

        screen.getHeight();
        screen.getWidth();

        final PopupWindow popupWindow = new PopupWindow();
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setContentView(contentView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // The lambda captures this local popup, so onPopupDismissed can tell whether the dismissed
        // popup is still the current one.
        popupWindow.setOnDismissListener(() -> onPopupDismissed(popupWindow));

        // The anchor is the activity returned by resolveActivity, and every validity check below
        // applies to that activity.
        Activity context = SdkManager.getInstance().getModuleManager().resolveActivity(activity);
        if (!ActivityUtils.isValid(context) || context.isDestroyed()) {
            return null;
        }
        View anchorView = context.getWindow().getDecorView();
        if (!anchorView.isAttachedToWindow()) {
            Logger.warn("LoadingGameWindow", "activity window is not attached, skip loading popup");
            return null;
        }
        if (anchorView.getWindowToken() == null) {
            Logger.warn("LoadingGameWindow", "activity window token is null, skip loading popup");
            return null;
        }
        // Centre the popup over the resolved activity's window
        int offsetX = anchorView.getWidth() / 2 - popupWidth / 2;
        // For a 1080x1920 anchor and a 400x300 popup, offsetX = 540 - 200 = 340 and offsetY = 960
        // - 150 = 810. Integer division rounds each half down.
        int offsetY = anchorView.getHeight() / 2 - popupHeight / 2;
        try {
            popupWindow.showAtLocation(anchorView, 0, offsetX, offsetY);
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            Logger.warnWithThrowable("LoadingGameWindow", "show loading popup failed", e);
            return null;
        }

        // Popup bounds in anchor coordinates, used by the touch interceptor below.
        Rect rect = new Rect(offsetX, offsetY, offsetX + popupWidth, offsetY + popupHeight);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch coordinates are relative to the popup, so adding the offsets maps them
                // into the rect's frame. With the numbers above, a touch at (-10, 5) becomes (330,
                // 815), which lies left of 340 and goes to onTouchOutside. Inside touches return
                // false so the popup handles them normally.
                if (!rect.contains((int) event.getX() + offsetX, (int) event.getY() + offsetY)) {
                    return onTouchOutside(v, event);
                }
                return false;
            }
        });
        return popupWindow;
    }

    /**
     * Ignores the dismissal of a popup that is no longer current. A late callback from an earlier
     * popup therefore cannot clear the fields of one shown after it.
     */
    private void onPopupDismissed(PopupWindow dismissedPopup) {
        if (popupWindow == dismissedPopup) {
            popupWindow = null;
            loadingView = null;
        }
    }

    /**
     * The fields are cleared synchronously, so isLoadingVisible() reports false and show() can
     * assign new ones straight away. The view and popup teardown runs later through SdkManager's
     * main handler, using the captured references.
     */
    public void dismiss() {
        final PopupWindow popup = popupWindow;
        final View view = loadingView;
        popupWindow = null;
        loadingView = null;

        SdkManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(this.getClass().getSimpleName(), "dismiss");
                if (view != null) {
                    view.findViewById(ViewIds.renralix_game_sdk_progress_bar).setVisibility(View.GONE);
                }
                if (popup != null) {
                    try {
                        // The isShowing check skips popups that are already gone. Any exception
                        // from dismiss is logged instead of propagated.
                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                    } catch (Exception ex) {
                        Logger.warnWithThrowable("LoadingGameWindow", "dismiss popup failed", ex);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when both fields are set, the popup is showing and its progress bar is
     * VISIBLE. In any other case where a popup is present, it calls dismiss() to clear the stale
     * state, so this query can have side effects.
     */
    public boolean isLoadingVisible() {
        if (popupWindow == null || loadingView == null) {
            return false;
        }
        boolean loadingVisible = loadingView.findViewById(ViewIds.renralix_game_sdk_progress_bar).getVisibility() == View.VISIBLE;
        if (!popupWindow.isShowing() || !loadingVisible) {
            dismiss();
            return false;
        }
        return true;
    }

    /**
     * Returns true, so every touch the interceptor classes as outside the popup bounds is
     * consumed.
     */
    boolean onTouchOutside(View view, MotionEvent event) {
        return true;
    }

    /**
     * Any earlier popup is dismissed first. The layout is inflated without a parent and measured
     * with UNSPECIFIED specs, so its measured size is its natural size, which showPopup() then
     * uses.
     */
    public void show(Activity activity) {
        if (!ActivityUtils.isValid(activity)) {
            Logger.error("LoadingGameWindow", "activity is invalid");
            return;
        }
        dismiss();
        loadingView = LayoutInflater.from(activity).inflate(LayoutRes.renralix_game_sdk_loading_window, null);
        loadingView.setFocusable(true);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        loadingView.measure(widthSpec, heightSpec);
        popupWindow = showPopup(loadingView, activity);
        // A null from showPopup() leads to dismiss(), which clears the new loadingView so no
        // half-built state remains.
        if (popupWindow == null) {
            dismiss();
            return;
        }
        // The key listener goes on the focusable content view, so onKey() sees key events while
        // the popup has focus.
        popupWindow.getContentView().setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
