/*
 * Picks the frame a view is scaled against and hands both to ViewScaleHelper.fit, preferring the
 * given window, then the host's.
 */
package dialogs;

import android.app.Activity;
import android.view.View;
import android.view.Window;

/**
 * Fits a view into a given window, for pages whose window belongs to another activity (such as the
 * carrier's one-key login page). The scaling is the one of {@link ViewScaleHelper}.
 */
public final class ScreenScaler {

    private ScreenScaler() {}

    /**
     * Fits view into window; when window is null, into the host activity's window. With neither,
     * the display size is the limit. A null view does nothing.
     */
    public static void attach(Activity host, View view, Window window) {
        if (view == null) {
            return;
        }
        Window target = window;
        if (target == null && host != null) {
            target = host.getWindow();
        }
        // The decor view stands for the whole window; passing null makes fit use the display
        // metrics.
        ViewScaleHelper.fit(view, target == null ? null : target.getDecorView());
    }
}
