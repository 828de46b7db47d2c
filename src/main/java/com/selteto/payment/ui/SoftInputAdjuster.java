/*
 * Keeps the activity's content view sized to the window area left visible by the soft keyboard.
 * attach builds an instance that its global layout listener keeps reachable, and each layout pass
 * calls resizeContent.
 */
package com.selteto.payment.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Adjust the size of the contentView to compensate for the soft input
public class SoftInputAdjuster {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int lastVisibleBottom;

    private SoftInputAdjuster(Activity activity) {
        // Requires the content frame to have a first child with FrameLayout.LayoutParams;
        // otherwise construction throws.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onLayoutChanged();
                    }
                });

        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void onLayoutChanged() {
        resizeContent();
    }

    public static void attach(Activity activity) {
        new SoftInputAdjuster(activity);
    }

    private int visibleBottom() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    private void resizeContent() {
        int vb = visibleBottom();
        // Setting the height triggers another layout pass; comparing with lastVisibleBottom, which
        // starts at 0, stops that pass from resizing again.
        if (vb != lastVisibleBottom) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int shrinkage = rootViewHeight - vb;
            // A shrink of more than a quarter of the root height is taken as the keyboard. Root
            // 2000 with visible bottom 1200 gives shrinkage 800 > 500, so the height becomes 1200;
            // a bottom of 1900 gives 100, so the height stays the full 2000.
            if (shrinkage > rootViewHeight / 4) {
                contentParams.height = rootViewHeight - shrinkage;
            } else {
                contentParams.height = rootViewHeight;
            }
            contentView.requestLayout();
            lastVisibleBottom = vb;
        }
    }
}
