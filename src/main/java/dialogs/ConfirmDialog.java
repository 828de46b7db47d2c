/*
 * Builds a confirm dialog whose texts and listeners live in fields, so they can be set at any
 * time. Each setter stores its value and calls bindViews, which does nothing until onCreate has
 * inflated the layout and then copies every field into the views. onCreate wires both buttons to
 * private handlers that close the dialog (confirm only when dismissOnConfirm) before calling the
 * caller's listener. It then attaches ViewScaleHelper to the container so the panel shrinks to fit
 * the screen. show and dismiss move to the main thread through a main-looper Handler when called
 * from elsewhere.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welnevia.BambooStyleResources;

import app.cps.WindowUtils;

import sdk.resources.IdRes;
import sdk.resources.LayoutRes;

/**
 * Title, message and a cancel/confirm pair (layout renralix_sdk_common_confirm_dialog). Setters may
 * be called before or after show; show and dismiss may be called from any thread.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Bound to the main looper, so posts from worker threads run show and dismiss on the thread
     * that owns the window.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String titleText;
    private String messageText;
    private String cancelText;
    private String confirmText;
    private View.OnClickListener cancelListener;
    private View.OnClickListener confirmListener;
    /**
     * Default true, so setConfirmButton closes the dialog unless setConfirmButtonDismiss passes
     * false.
     */
    private boolean dismissOnConfirm = true;
    /** Set once onCreate has inflated the layout; the setters touch views only after that. */
    private boolean viewsReady;

    public ConfirmDialog(Activity activity) {
        super(activity, BambooStyleResources.Bamboo_core_Dialog);
    }

    public ConfirmDialog setTitleText(String title) {
        this.titleText = title;
        bindViews();
        return this;
    }

    public ConfirmDialog setMessageText(String message) {
        this.messageText = message;
        bindViews();
        return this;
    }

    /**
     * The cancel button closes the dialog, then calls listener when it is not null. Without this
     * call the cancel button is hidden.
     */
    public ConfirmDialog setCancelButton(String text, View.OnClickListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
        bindViews();
        return this;
    }

    /** The confirm button closes the dialog, then calls listener when it is not null. */
    public ConfirmDialog setConfirmButton(String text, View.OnClickListener listener) {
        return setConfirmButtonDismiss(text, true, listener);
    }

    /**
     * Like {@link #setConfirmButton}; with dismiss false the dialog stays open and the caller
     * closes it.
     */
    public ConfirmDialog setConfirmButtonDismiss(String text, boolean dismiss, View.OnClickListener listener) {
        this.confirmText = text;
        this.dismissOnConfirm = dismiss;
        this.confirmListener = listener;
        bindViews();
        return this;
    }

    public ConfirmDialog setCancelableOnTouchOutside(boolean cancelable) {
        // Forwards to Dialog.setCanceledOnTouchOutside only to return this for chaining.
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.renralix_sdk_common_confirm_dialog);
        Window window = getWindow();
        if (window != null) {
            // Keeps the game's full-screen mode while the dialog is up.
            WindowUtils.applyWindowStyle(window);
        }
        findViewById(IdRes.renralix_sdk_common_dialog_cancel).setOnClickListener(this::onCancelClick);
        findViewById(IdRes.renralix_sdk_common_dialog_confirm).setOnClickListener(this::onConfirmClick);
        // The flag goes up before bindViews so the values set before show are copied in now.
        viewsReady = true;
        bindViews();
        ViewScaleHelper.attachToDialog(this, findViewById(IdRes.renralix_sdk_common_confirm_dialog_container));
    }

    @Override
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the show is posted and runs later, so the dialog is not yet
            // showing when this returns.
            handler.post(super::show);
        } else {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(super::dismiss);
        } else {
            super.dismiss();
        }
    }

    private void onCancelClick(View view) {
        // Clicks arrive on the main thread, so the dialog is already closed when the listener
        // runs.
        dismiss();
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
    }

    private void onConfirmClick(View view) {
        if (dismissOnConfirm) {
            dismiss();
        }
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
    }

    /** Copies the texts into the views once the layout exists. */
    private void bindViews() {
        if (!viewsReady) {
            return;
        }
        TextView title = findViewById(IdRes.renralix_sdk_common_dialog_title);
        TextView message = findViewById(IdRes.renralix_sdk_common_dialog_content);
        TextView cancel = findViewById(IdRes.renralix_sdk_common_dialog_cancel);
        TextView confirm = findViewById(IdRes.renralix_sdk_common_dialog_confirm);
        title.setText(titleText);
        // The title is hidden for null or empty text, while cancel below is hidden only for null:
        // an empty cancel text still shows a blank button.
        title.setVisibility(titleText == null || titleText.isEmpty() ? View.GONE : View.VISIBLE);
        message.setText(messageText);
        cancel.setText(cancelText);
        cancel.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
        // The message and confirm views keep their visibility, so they show even when their text
        // was never set.
        confirm.setText(confirmText);
    }
}
