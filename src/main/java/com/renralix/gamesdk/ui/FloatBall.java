/*
 * Shows a draggable floating ball over the host activity as a non-focusable PopupWindow on its
 * decor view. Touches on the ball are all handled in onTouch: a press swaps in the neutral image,
 * and moves drag the popup by the finger's offset from the press point. A release within touch
 * slop opens a centered menu popup, and every release then snaps the ball to the edge of the half
 * it lies in. ballX and ballY keep the last position, which showBall uses to pick the side image.
 * showBall and dismiss re-post themselves to the main thread, and dismiss closes both popups and
 * drops the activity.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renralix.gamesdk.GameSDKImpl;

import com.renralix.gamesdk.common.SdkUtils;
import app.cps.DeviceInfo;
import app.cps.ToastUtils;

import app.account.ActivityUtils;
import app.account.SdkManager;

import app.res2.DrawableIds;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;

import log.Logger;

import model.UserInfo;

public class FloatBall implements View.OnTouchListener, View.OnClickListener {

    /**
     * Host activity; set only by the constructor and cleared by dismiss.
     */
    private Activity activity;

    /**
     * 屏幕宽度
     */
    private int screenWidth;
    /**
     * 屏幕高度
     */
    private int screenHeight;
    /**
     * 悬浮球菜单
     */
    private PopupWindow menuPopup;
    /**
     * 悬浮球当前x坐标
     */
    private int ballX = 0;
    /**
     * 悬浮球当前y坐标
     */
    private int ballY = 400;
    /**
     * 悬浮球窗口
     */
    private PopupWindow ballPopup;
    /**
     * Content of ballPopup; its image switches between the left-edge, right-edge and neutral
     * variants.
     */
    private ImageView ballView;
    /**
     * 当前是否正在拖动悬浮球
     */
    private boolean dragging = false;

    /**
     * Raw screen coordinates of the last ACTION_DOWN; drag and tap distances are measured from
     * here.
     */
    private float downRawX = 0;
    private float downRawY = 0;

    /**
     * Ball position at ACTION_DOWN. A move sets the new position to startX + (rawX - downRawX);
     * for example, start 0, press at 20 and finger at 120 give x 100.
     */
    private float startX = 0;
    private float startY = 0;

    /**
     * Ball edge length in pixels, set to 50dp by showBall; zero until the ball has been shown.
     */
    public float ballSize = 0;

    /**
     * Set on ACTION_DOWN and cleared on the first following move, which restores the ball's alpha
     * to 1.
     */
    private boolean alphaReset = false;

    /**
     * Screen size is read once here. A null activity only logs, leaving activity null and both
     * sizes zero.
     */
    public FloatBall(Activity activity) {
        if(activity == null){
            Logger.warn("FloatBall", "activity is empty");
            return ;
        }

        this.activity = activity;
        // 获得屏幕宽高 (px)
        Point point = DeviceInfo.getScreenSize();
        screenWidth = point.x;
        screenHeight = point.y;
    }

    /**
     * Opens the account menu. It returns early when the activity is not valid, a menu is already
     * showing, or the decor view has no window token.
     */
    private void showMenu() {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        if (menuPopup != null) {
            return;
        }
        View rootView;
        Window window = activity.getWindow();
        rootView = window.getDecorView();
        if (!rootView.isAttachedToWindow() || rootView.getWindowToken() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View popView = inflater.inflate(LayoutRes.renralix_game_sdk_popup, null);
        popView.findViewById(ViewIds.game_sdk_pop_exit).setOnClickListener(this);
        popView.findViewById(ViewIds.game_sdk_pop_exit_fl).setOnClickListener(this);
        popView.findViewById(ViewIds.game_sdk_account).setOnClickListener(this);
        popView.findViewById(ViewIds.game_sdk_gift_bag).setOnClickListener(this);
        popView.findViewById(ViewIds.game_sdk_strategy).setOnClickListener(this);

        // Without a current user the method returns before menuPopup is created, so no menu
        // appears.
        UserInfo user = GameSDKImpl.get().getCurrentUser();
        if (user == null) {
            Logger.info("FloatBall","ballClick user info null");
            return;
        }
        TextView uidTv = popView.findViewById(ViewIds.game_sdk_tv_uid);
        TextView nameTv = popView.findViewById(ViewIds.game_sdk_tv_user_name);
        ImageView avatar = popView.findViewById(ViewIds.game_sdk_portrait);
        popView.findViewById(ViewIds.game_sdk_pop_logout).setOnClickListener(this);
        // With an empty login name, the uid label keeps its layout text.
        if (!TextUtils.isEmpty(user.getLoginName())) {
            uidTv.setText(user.getLoginName() + "  " + user.getUid());
        }

        uidTv.setFocusableInTouchMode(true);
        uidTv.setSelectAllOnFocus(true);

        // Tapping the label copies only the uid to the clipboard.
        uidTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(user.getUid());
            }
        });
        if (TextUtils.isEmpty(user.getNickname())) {
            nameTv.setText(StringRes.renralix_game_sdk_unknown_name);
        } else {
            nameTv.setText(user.getNickname());
        }
        if (TextUtils.isEmpty(user.getPortraitUrl()) && activity != null) {
            avatar.setImageDrawable(activity.getResources().getDrawable(DrawableIds.renralix_game_sdk_suspended_ball));
        } else {
            avatar.setImageURI(Uri.parse(user.getPortraitUrl()));
        }

        int width = SdkUtils.dpToPx(330);
        int height = SdkUtils.dpToPx(306);

        menuPopup = new PopupWindow();
        menuPopup.setWidth(width);
        menuPopup.setHeight(height);
        menuPopup.setContentView(popView);
        // The menu is neither focusable nor outside-touchable, so the game keeps input focus and
        // the menu closes only through its exit controls, logout or dismiss.
        menuPopup.setFocusable(false);
        menuPopup.setOutsideTouchable(false);
        menuPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 显示的位置为:屏幕的宽度的一半减去上下文的宽度的一半，屏幕的高度的一半减去上下文的高度的一半
        int xPos = screenWidth / 2 - width / 2;
        // For a 1080×1920 screen and a 990×918 px menu, the position is (45, 501).
        int yPos = screenHeight / 2 - height / 2;
        // A failed show resets menuPopup, so a later tap can try again.
        try {
            menuPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, xPos, yPos);
        } catch (RuntimeException ex) {
            menuPopup = null;
            Logger.warnWithThrowable("FloatBall", "悬浮球菜单显示失败", ex);
        }
    }

    private void showFloatToast(String message){
        ToastUtils.show(activity,message);
    }

    /**
     * Each popup is dismissed in its own try block so that one failure does not block the other,
     * and both references are nulled either way.
     */
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkManager.getMainHandler().post(this::dismiss);
            return;
        }
        if (ballPopup != null) {
            try {
                ballPopup.dismiss();
            } catch (RuntimeException ex) {
                Logger.warnWithThrowable("FloatBall", "关闭悬浮球失败", ex);
            }
            ballPopup = null;
        }
        if (menuPopup != null) {
            try {
                menuPopup.dismiss();
            } catch (RuntimeException ex) {
                Logger.warnWithThrowable("FloatBall", "关闭悬浮球菜单失败", ex);
            }
            menuPopup = null;
        }

        activity = null;
    }

    /**
     * Needs activity to be set; the clip label is a fixed string.
     */
    public void copyToClipboard(String content) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("HSFAppDemoClip", content);
        clipboardManager.setPrimaryClip(data);
    }

    /**
     * Shows the 50dp ball at (ballX, ballY) unless it is already showing or the host window is not
     * ready. The image and scale type face the side of the screen that holds ballX.
     */
    public void showBall() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkManager.getMainHandler().post(this::showBall);
            return;
        }
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        if (ballPopup != null) {
            return;
        }

        View rootView;
        Window window = activity.getWindow();
        rootView = window.getDecorView();
        if (!rootView.isAttachedToWindow() || rootView.getWindowToken() == null) {
            Logger.warn("FloatBall", "悬浮球宿主窗口未就绪，跳过显示");
            return;
        }

        int mWidth = SdkUtils.dpToPx(50);
        ballSize = mWidth;
        ballView = new ImageView(activity);
        ballView.setMinimumWidth(mWidth);
        ballView.setMinimumHeight(mWidth);
        // The initial position (0, 400) falls on the left half, so the ball starts with the
        // left-edge image.
        if (ballX < screenWidth / 2) {
            ballView.setImageResource(DrawableIds.renralix_game_sdk_suspended_ball_lift);
            ballView.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            ballView.setImageResource(DrawableIds.renralix_game_sdk_suspended_ball_right);
            ballView.setScaleType(ImageView.ScaleType.FIT_END);
        }
        ballView.setOnTouchListener(this);
        ballPopup = new PopupWindow();
        ballPopup.setWidth(mWidth);
        ballPopup.setHeight(mWidth);

        ballPopup.setContentView(ballView);
        ballPopup.setFocusable(false);
        ballPopup.setOutsideTouchable(false);
        ballPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // On failure ballPopup stays null, so showBall can be retried.
        try {
            ballPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, ballX, ballY);
        } catch (RuntimeException ex) {
            ballPopup = null;
            Logger.warnWithThrowable("FloatBall", "悬浮球显示失败，不中断登录", ex);
        }
    }

    /**
     * Ignores clicks once the activity is not valid. The menu's exit controls close just the menu,
     * three items only show a toast, and logout closes the menu before logging out.
     */
    @Override
    public void onClick(View view) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        if (view.getId() == ViewIds.game_sdk_pop_exit || view.getId() == ViewIds.game_sdk_pop_exit_fl) {
            if (menuPopup != null) {
                try {
                    menuPopup.dismiss();
                } catch (RuntimeException ex) {
                    Logger.warnWithThrowable("FloatBall", "关闭悬浮球菜单失败", ex);
                }
                menuPopup = null;
            }
        } else if (view.getId() == ViewIds.game_sdk_account) {
            showFloatToast("功能暂未开放");
        } else if (view.getId() == ViewIds.game_sdk_gift_bag) {
            showFloatToast("功能暂未开放");
        } else if (view.getId() == ViewIds.game_sdk_strategy) {
            showFloatToast("功能暂未开放");
        } else if (view.getId() == ViewIds.game_sdk_pop_logout) {
            if (menuPopup != null) {
                try {
                    menuPopup.dismiss();
                } catch (RuntimeException ex) {
                    Logger.warnWithThrowable("FloatBall", "关闭悬浮球菜单失败", ex);
                }
                menuPopup = null;
            }
            // The same activity reference is used for the logout call and the success toast; the
            // public logout listener is notified last, if set.
            Activity activityParam = activity;
            GameSDKImpl.get().performLogout(activityParam);
            ToastUtils.show(activityParam, activityParam.getString(StringRes.renralix_game_sdk_logout_success));
            if (GameSDKImpl.get().logoutListener != null) {
                GameSDKImpl.get().logoutListener.onSuccess();
            }
        }
    }

    /**
     * Returns true in every case, so the ball never gets ordinary click events; taps are detected
     * here from the distance at ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return true;
        }
        if (ballPopup == null || !ballPopup.isShowing()) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                alphaReset = true;

                downRawX = event.getRawX();
                downRawY = event.getRawY();

                startX = ballX;
                startY = ballY;
                ballView.setImageResource(DrawableIds.renralix_game_sdk_suspended_ball);
                break;
            case MotionEvent.ACTION_MOVE:
                // Restores full opacity once the drag begins.
                if (alphaReset) {
                    alphaReset = false;
                    ballPopup.getContentView().setAlpha(1);
                }
                if (dragging) {
                    float currentX = event.getRawX();
                    float currentY = event.getRawY();

                    float offsetDistanceX = currentX - downRawX;
                    float offsetDistanceY = currentY - downRawY;

                    float realX = startX + offsetDistanceX;
                    float realY = startY + offsetDistanceY;

                    try {
                        // If the move fails, the ball and its menu are dismissed.
                        ballPopup.update((int) realX, (int) realY, (int) ballSize, (int) ballSize);
                    } catch (RuntimeException ex) {
                        Logger.warnWithThrowable("FloatBall", "悬浮球拖动失败", ex);
                        dismiss();
                        return true;
                    }
                    ballX = (int) realX;
                    ballY = (int) realY;
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();
                float dX = upRawX - downRawX;
                float dY = upRawY - downRawY;

                // A release counts as a tap when both axis offsets are under the scaled touch
                // slop. For example, with a slop of 24, moving 10 and 5 px opens the menu, and the
                // snap below still runs.
                int TOUCH_SLOP = ViewConfiguration.get(activity).getScaledTouchSlop();
                if (Math.abs(dX) < TOUCH_SLOP && Math.abs(dY) < TOUCH_SLOP) {
                    //点击
                    showMenu();
                }

                // 静止下来以后 吸附在屏幕边缘
                if (ballX < 10 || ballX < screenWidth / 2) {
                    // The left snap parks the ball at -ballSize/2, half off screen. For example, a
                    // ballSize of 150 gives -75, which then fails the right-side test below.
                    ballView.setImageResource(DrawableIds.renralix_game_sdk_suspended_ball_lift);
                    ballView.setScaleType(ImageView.ScaleType.FIT_START);
                    float realX = (-ballSize / 2);
                    float realY = ballY;
                    try {
                        ballPopup.update((int) realX, (int) realY, (int) ballSize, (int) ballSize);
                    } catch (RuntimeException ex) {
                        Logger.warnWithThrowable("FloatBall", "悬浮球吸边失败", ex);
                        dismiss();
                        return true;
                    }
                    ballX = (int) realX;
                }
                // The right snap places the ball fully on screen at screenWidth - ballSize; for
                // example, 1080 - 150 = 930.
                if (ballX + ballSize > screenWidth - 10 || ballX > screenWidth / 2) {
                    ballView.setImageResource(DrawableIds.renralix_game_sdk_suspended_ball_right);
                    ballView.setScaleType(ImageView.ScaleType.FIT_END);
                    float realX = (screenWidth - ballSize);
                    float realY = ballY;
                    try {
                        ballPopup.update((int) realX, (int) realY, (int) ballSize, (int) ballSize);
                    } catch (RuntimeException ex) {
                        Logger.warnWithThrowable("FloatBall", "悬浮球吸边失败", ex);
                        dismiss();
                        return true;
                    }
                    ballX = (int) realX;
                }
                break;
            default:
                break;
        }
        return true;
    }
}
