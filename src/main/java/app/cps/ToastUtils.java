/*
 * Every show variant funnels into show. It drops null contexts and empty messages, switches to the
 * application context and, when called off the main thread, posts the work to a main-looper
 * Handler. showNow then inflates the SDK toast layout and shows it.
 */
package app.cps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.account.LayoutIds;
import app.account.ViewIds;

/**
 * 提示工具：在主线程以 SDK 的提示样式显示短提示。可从任意线程调用。
 */
public final class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so work posted from any thread runs the toast
     * on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ToastUtils() {}

    /**
     * Shows message as a short toast. A null context or an empty message shows nothing.
     */
    public static void show(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // The application context outlives the caller, so a toast posted from a closing page
        // still shows.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // On the main thread the toast is shown directly, with no posting delay.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(appContext, message);
        } else {
            MAIN_HANDLER.post(() -> showNow(appContext, message));
        }
    }

    /** Same as {@link #show}. */
    public static void showToast(Context context, String message) {
        show(context, message);
    }

    /**
     * Shows "title: detail", or the title alone when detail is null or empty.
     */
    public static void showToast(Context context, String title, String detail) {
        if (TextUtils.isEmpty(detail)) {
            show(context, title);
        } else {
            show(context, title + ": " + detail);
        }
    }

    /** Same as {@link #show}. */
    public static void showMessage(Context context, String message) {
        show(context, message);
    }

    private static void showNow(Context context, String message) {
        // Inflating with a null parent means the layout's root layout parameters are not applied;
        // the text view id must exist in that layout, or setText throws.
        View view = LayoutInflater.from(context).inflate(LayoutIds.renralix_game_sdk_toast_lm, null);
        TextView textView = view.findViewById(ViewIds.renralix_game_sdk_toast_tv);
        textView.setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
