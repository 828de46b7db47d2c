/*
 * Dialog with two layouts, an agreement style and a standard one, set up from values stored by
 * chained setters. onCreate reads those values, so they must be set before the first show; it
 * picks the layout, fills the texts, wires the buttons and registers a listener that dismisses the
 * dialog when its activity is destroyed. In the standard layout a non-empty single-button text
 * selects one button instead of two, and an empty title selects a single content line. show and
 * dismiss may be called from any thread; off the main thread they post to the main looper. dismiss
 * also unregisters the activity listener and drops the button listeners.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooStyleResources;
import com.welnevia.BambooViewIds;

import app.cps.WindowUtils;

import dialogs.ViewScaleHelper;

import app.account.BackKeyListener;
import app.account.SdkManager;

public class MessageDialog extends Dialog {
    /**
     * Main-looper handler used by show and dismiss when they are called from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String title;
    private String content;
    private String tips;
    private ButtonListener cancelListener;
    private ButtonListener confirmListener;
    private ButtonListener singleListener;
    private String singleButtonText;
    private boolean agreementStyle;
    private String cancelText;
    private String confirmText;
    private BackKeyListener activityListener;

    public MessageDialog(Context context) {
        super(context, BambooStyleResources.Bamboo_core_Dialog);
    }

    /**
     * Calls Dialog's own dismiss so that a posted call skips the override's thread check and
     * listener cleanup, which has already run.
     */
    private void dismissInternal() {
        super.dismiss();
    }

    /**
     * Calls Dialog's own show so that the posted call does not repeat the override's thread check.
     */
    private void showInternal() {
        super.show();
    }

    private void onAgreementCancel(View view) {
        // The listeners are cleared by dismiss, so a click handled after dismissal does nothing.
        if (cancelListener != null) {
            cancelListener.onClick();
        }
    }

    private void onAgreementConfirm(View view) {
        if (confirmListener != null) {
            confirmListener.onClick();
        }
    }

    private void onSingleClick(View view) {
        if (singleListener != null) {
            singleListener.onClick();
        }
    }

    private void onCancelClick(View view) {
        if (cancelListener != null) {
            cancelListener.onClick();
        }
    }

    private void onConfirmClick(View view) {
        if (confirmListener != null) {
            confirmListener.onClick();
        }
    }

    private void setupButtons() {
        // No button dismisses the dialog itself; each listener must call dismiss if the dialog
        // should close.
        if (agreementStyle) {
            TextView cancel = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_cancel);
            TextView confirm = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_confirm);
            cancel.setText(cancelText);
            confirm.setText(confirmText);
            cancel.setOnClickListener(v -> this.onAgreementCancel(v));
            confirm.setOnClickListener(v -> this.onAgreementConfirm(v));
        } else if (singleButtonText != null && singleButtonText.length() > 0) {
            int singleId = BambooViewIds.bamboo_core_dialog_single;
            Button single = (Button) findViewById(singleId);
            single.setText(singleButtonText);
            findViewById(BambooViewIds.bamboo_core_dialog_double_ll).setVisibility(View.GONE);
            findViewById(singleId).setVisibility(View.VISIBLE);
            single.setOnClickListener(v -> this.onSingleClick(v));
        } else {
            Button cancel = (Button) findViewById(BambooViewIds.bamboo_core_dialog_cancel);
            Button confirm = (Button) findViewById(BambooViewIds.bamboo_core_dialog_confirm);
            cancel.setText(cancelText);
            confirm.setText(confirmText);
            findViewById(BambooViewIds.bamboo_core_dialog_double_ll).setVisibility(View.VISIBLE);
            findViewById(BambooViewIds.bamboo_core_dialog_single).setVisibility(View.GONE);
            cancel.setOnClickListener(v -> this.onCancelClick(v));
            confirm.setOnClickListener(v -> this.onConfirmClick(v));
        }
    }

    private void setupContent() {
        if (agreementStyle) {
            TextView titleView = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_title);
            TextView contentView = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_content);
            titleView.setText(title);
            contentView.setText(content);
        } else {
            // A null or empty title hides the title-and-content block and shows the content in the
            // single content view instead.
            if (title == null || title.length() < 1) {
                findViewById(BambooViewIds.bamboo_core_dialog_content_ll).setVisibility(View.GONE);
                TextView singleContent = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_single_content);
                singleContent.setText(content);
                singleContent.setVisibility(View.VISIBLE);
            } else {
                findViewById(BambooViewIds.bamboo_core_dialog_content_ll).setVisibility(View.VISIBLE);
                TextView titleView = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_title);
                TextView contentView = (TextView) findViewById(BambooViewIds.bamboo_core_dialog_content);
                titleView.setText(title);
                contentView.setText(content);
                findViewById(BambooViewIds.bamboo_core_dialog_single_content).setVisibility(View.GONE);
            }
            // Tips apply only to the standard layout; when null, the layout's own text is left in
            // place.
            if (tips != null) {
                ((TextView) findViewById(BambooViewIds.bamboo_core_dialog_tips)).setText(tips);
            }
        }
    }

    @Override
    public void dismiss() {
        // Unregistered first so that the activity listener cannot call dismiss again once the
        // dialog is closing.
        SdkManager.getInstance().unregisterListener(activityListener);
        // Off the main thread the dismissal is posted, but the listener fields below are cleared
        // at once, so clicks handled before the post runs are ignored.
        if (!WindowUtils.isMainThread()) {
            handler.post(() -> this.dismissInternal());
        } else {
            super.dismiss();
        }
        singleListener = null;
        cancelListener = null;
        confirmListener = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is fixed when onCreate runs, so setAgreementStyle has to be called before the
        // first show.
        int layoutId = agreementStyle ? BambooLayoutIds.bamboo_core_dialog_agreement_style : BambooLayoutIds.bamboo_core_dialog;
        setContentView(layoutId);
        if (agreementStyle) {
            Window window = getWindow();
            if (window != null) {
                WindowUtils.applyWindowStyle(window);
                window.addFlags(2);
                window.setLayout(-1, -1);
                // From API 31, when the window manager reports cross-window blur as enabled, the
                // agreement style uses a lighter 0.3 dim plus a blur radius of 60; otherwise it
                // uses a 0.6 dim.
                if (android.os.Build.VERSION.SDK_INT >= 31 && window.getWindowManager().isCrossWindowBlurEnabled()) {
                    window.setDimAmount(0.3f);
                    window.addFlags(4);
                    android.view.WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.setBlurBehindRadius(60);
                    window.setAttributes(attrs);
                } else {
                    window.setDimAmount(0.6f);
                }
            }
        }
        setupContent();
        setupButtons();
        // Touches outside do not cancel the dialog, so it closes only through dismiss.
        setCanceledOnTouchOutside(false);
        int rootId = agreementStyle ? BambooViewIds.bamboo_core_dialog_agreement_panel : BambooViewIds.bamboo_core_dialog_root;
        View rootView = findViewById(rootId);
        ViewScaleHelper.attachToDialogScaled(this, rootView, agreementStyle);
        activityListener = new BackKeyListener() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The dialog's context may wrap the activity, so the destroyed activity is matched
                // against the context itself and then against its base context.
                if (activity == getContext()) {
                    dismiss();
                } else if (getContext() instanceof ContextWrapper) {
                    Context baseContext = ((ContextWrapper) getContext()).getBaseContext();
                    if (activity == baseContext) {
                        dismiss();
                    }
                }
            }
        };
        SdkManager.getInstance().registerListener(activityListener);
    }

    /**
     * Read only in onCreate, so a change after the first show has no effect on the layout.
     */
    public MessageDialog setAgreementStyle(boolean enabled) {
        this.agreementStyle = enabled;
        return this;
    }

    public MessageDialog setCancelButton(String text, ButtonListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
        return this;
    }

    public MessageDialog setConfirmButton(String text, ButtonListener listener) {
        this.confirmText = text;
        this.confirmListener = listener;
        return this;
    }

    @Override
    public void show() {
        // Showing off the main thread is posted to the main looper and happens after this call
        // returns.
        if (!WindowUtils.isMainThread()) {
            handler.post(() -> this.showInternal());
        } else {
            super.show();
        }
    }

    public MessageDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public interface ButtonListener {
        void onClick();
    }
}
