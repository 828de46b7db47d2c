/*
 * Writes a display-cutout layout mode into window layout params, guarded by the platform version.
 * The caller applies the params to the window.
 */
package com.welnevia;

import android.os.Build;
import android.view.WindowManager;

/**
 * Sets how a window is laid out around the display cutout (notch).
 */
public final class CutoutModeHelper {

    private CutoutModeHelper() {
    }

    /**
     * Writes the mode (a WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_* value) into
     * the params. Does nothing below API 28, where cutout modes do not exist. The caller must set
     * the params back on the window for the change to apply.
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        params.layoutInDisplayCutoutMode = mode;
    }
}
