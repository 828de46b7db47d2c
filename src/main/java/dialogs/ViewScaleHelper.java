/*
 * Every public entry ends in fit, which registers layout-change listeners once per panel and calls
 * applyScale. applyScale divides the space of the frame (or of the display when there is none) by
 * the panel's laid-out size. It writes the smaller ratio, capped at 1, into scaleX and scaleY.
 * ATTACHED is static and shared by all callers. When a frame is given, a detach listener removes
 * the frame listener and the panel's entry.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shrinks an SDK content panel so that it fits the screen it is shown on. The panel keeps its
 * layout size and is scaled about its centre (scaleX/scaleY), never above 1. The scale is worked
 * out again whenever the panel or its window is laid out, e.g. after a rotation.
 */
public final class ViewScaleHelper {

    /** Panels already attached, so a second attach adds no second listener. */
    private static final Map<View, Boolean> ATTACHED = new WeakHashMap<>();

    private ViewScaleHelper() {}

    /** Fits the panel into the activity's window. Null arguments do nothing. */
    public static void attach(Activity activity, View panel) {
        attachScaled(activity, panel, true);
    }

    /**
     * Same as {@link #attach} when scaled is true; when false the panel is left at its own size.
     */
    public static void attachScaled(Activity activity, View panel, boolean scaled) {
        // With scaled false the method returns before fit, so no listener is added and any scale
        // set earlier stays.
        if (activity == null || panel == null || !scaled) {
            return;
        }
        Window window = activity.getWindow();
        fit(panel, window == null ? null : window.getDecorView());
    }

    /** Fits the panel into the screen area available to the dialog. Null arguments do nothing. */
    public static void attachToDialog(Dialog dialog, View panel) {
        attachToDialogScaled(dialog, panel, true);
    }

    /**
     * Same as {@link #attachToDialog} when scaled is true; when false the panel is left at its own
     * size.
     */
    public static void attachToDialogScaled(Dialog dialog, View panel, boolean scaled) {
        if (dialog == null || panel == null || !scaled) {
            return;
        }
        // A dialog window wraps its content, so the screen size is the limit, not the window.
        fit(panel, null);
    }

    /**
     * Scales panel to fit frame, or the display when frame is null or not laid out yet.
     */
    static void fit(final View panel, final View frame) {
        // A repeat call only rescales now, against the frame passed this time; the listeners added
        // on the first call keep using the first frame.
        if (ATTACHED.containsKey(panel)) {
            applyScale(panel, frame);
            return;
        }
        // Weak keys let a dropped panel leave the map through garbage collection; with no frame
        // there is no detach listener, so that is the only way out.
        ATTACHED.put(panel, Boolean.TRUE);
        panel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                applyScale(panel, frame));
        // A frame equal to the panel would only duplicate the panel's own listener.
        if (frame != null && frame != panel) {
            final View.OnLayoutChangeListener frameListener =
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyScale(panel, frame);
            frame.addOnLayoutChangeListener(frameListener);
            // The window outlives the panel, so its listener goes when the panel leaves the window.
            panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    frame.removeOnLayoutChangeListener(frameListener);
                    panel.removeOnAttachStateChangeListener(this);
                    ATTACHED.remove(panel);
                }
            });
        }
        // Runs once right away for a panel that is already laid out; otherwise the listeners do
        // the first scaling.
        applyScale(panel, frame);
    }

    private static void applyScale(View panel, View frame) {
        // getWidth and getHeight give the layout size, which scaleX and scaleY do not change, so
        // the ratio never feeds on its own result.
        int panelWidth = panel.getWidth();
        int panelHeight = panel.getHeight();
        if (panelWidth <= 0 || panelHeight <= 0) {
            // Not laid out yet; the layout listener comes back here.
            return;
        }
        int availableWidth;
        int availableHeight;
        if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0) {
            availableWidth = frame.getWidth();
            availableHeight = frame.getHeight();
        } else {
            // Before the frame is laid out, or without one, the whole display is the limit: a 300
            // x 200 panel on a 1080 x 1920 display has ratios 3.6 and 9.6, so it stays at scale 1.
            DisplayMetrics metrics = panel.getResources().getDisplayMetrics();
            availableWidth = metrics.widthPixels;
            availableHeight = metrics.heightPixels;
        }
        // Example: a 400 x 300 panel in a 360 x 640 window gets 0.9.
        float scale = Math.min(1f, Math.min((float) availableWidth / panelWidth,
                (float) availableHeight / panelHeight));
        // Scale is a drawing property, so setting it starts no new layout and cannot loop back
        // through the layout listeners.
        if (panel.getScaleX() != scale || panel.getScaleY() != scale) {
            panel.setScaleX(scale);
            panel.setScaleY(scale);
        }
    }
}
