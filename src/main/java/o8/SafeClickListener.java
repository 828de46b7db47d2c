/*
 * Subclasses put their action in onSafeClick; the final onClick drops clicks that come too close
 * after the last accepted one.
 */
package o8;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that lets through one click per half second, so a double tap does not run the
 * action twice.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 500;
    private long lastClickTime;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The first click always passes; after one accepted at 1000 ms, a click at 1300 is dropped
        // and one at 1500 passes.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }

    protected abstract void onSafeClick(View v);
}
