/*
 * Shows a full-screen confirmation popup for deleting a recent account. Cancel and confirm both
 * dismiss it, and only confirm calls confirmListener, which the caller assigns before show().
 * Behind the panel it blurs on API 31 and later when cross-window blur is enabled; otherwise it
 * uses a 60 percent black background.
 */
package com.renralix.gamesdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.cps.WindowUtils;
import app.res2.ColorIds;
import app.res2.LayoutRes;
import app.res2.StyleRes;
import app.res2.ViewIds;

import dialogs.ViewScaleHelper;

public class ConfirmDeleteDialog extends Dialog {
    private Context context;
    /**
     * Package-private so the caller can set it directly; when it stays null, confirm only
     * dismisses.
     */
    ConfirmClickListener confirmListener;

    public ConfirmDeleteDialog(Context context) {
        super(context, StyleRes.BambooDialog);
        this.context = context;
    }

    public void onButtonClick(View view) {
        dismiss();
        if (view.getId() == ViewIds.game_sdk_recent_del_confirm && confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutRes.renralix_sdk_recent_del_confirm_pop);
        View root = findViewById(ViewIds.renralix_sdk_recent_del_confirm_pop);
        if (getWindow() != null) {
            WindowUtils.configureWindow(getWindow());
            // -1 is the platform's match-parent value, so the window covers the whole screen in
            // both directions.
            getWindow().setLayout(-1, -1);
            getWindow().addFlags(2);
            // Blur the content behind the dialog where the system supports it, else dim it.
            if (Build.VERSION.SDK_INT >= 31) {
                if (getWindow().getWindowManager().isCrossWindowBlurEnabled()) {
                    getWindow().setDimAmount(0.7f);
                    getWindow().addFlags(4);
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.setBlurBehindRadius(60);
                    getWindow().setAttributes(attrs);
                    // With the blur providing the backdrop, the root's own tint is cleared to
                    // transparent.
                    root.setBackgroundColor(0);
                } else {
                    root.setBackgroundColor(context.getResources().getColor(ColorIds.selteto_black_rate60));
                }
            } else {
                root.setBackgroundColor(context.getResources().getColor(ColorIds.selteto_black_rate60));
            }
        }
        findViewById(ViewIds.game_sdk_recent_del_cancel).setOnClickListener(this::onButtonClick);
        findViewById(ViewIds.game_sdk_recent_del_confirm).setOnClickListener(this::onButtonClick);
        // Scales the inner panel rather than the full-screen root.
        ViewScaleHelper.attachToDialog(this, findViewById(ViewIds.renralix_sdk_recent_del_confirm_panel));
    }
}
