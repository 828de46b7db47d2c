/*
 * Builds and shows modal alert dialogs. createBuilder adds only the buttons that have both a
 * non-empty label and a non-null listener. showDialog sets the title and message on that builder,
 * then turns off dismissal by outside touch and by Back before showing the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

public class DialogHelper {

    public static AlertDialog.Builder createBuilder(Context context, String title, String cancel,
                                                    DialogInterface.OnClickListener cancelListener, String confirm, DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Each button needs both its text and its listener; for example, an empty cancel label
        // leaves only the confirm button.
        if (!TextUtils.isEmpty(confirm) && confirmListener != null) {
            builder.setPositiveButton(confirm, confirmListener);
        }

        if (!TextUtils.isEmpty(cancel) && cancelListener != null) {
            builder.setNegativeButton(cancel, cancelListener);
        }

        return builder;
    }

    public static Dialog showDialog(Context context, String title, String msg, String cancel, DialogInterface.OnClickListener cancelListener,
                                    String confirm, DialogInterface.OnClickListener confirmListener) {

        AlertDialog.Builder builder = createBuilder(context, title, cancel, cancelListener, confirm, confirmListener);
        builder.setTitle(title);
        builder.setMessage(msg);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes Back, so the Back key cannot dismiss the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        // A failure while showing is caught and not rethrown, so the caller still receives the
        // dialog object.
        try {
            dialog.show();
        } catch (Throwable e) {
            com.alipay.sdk.m.y.g.a("mspl", "showDialog ", e);
        }
        return dialog;
    }
}
