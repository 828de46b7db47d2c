/*
 * A spinner whose dropdown is aligned under an input view inside the selected item and scaled to
 * match a scaled ancestor in panel mode. At construction it takes AppCompatSpinner's internal
 * ListPopupWindow by reflection to set transparent backgrounds and a dismiss hook. The popup
 * position is recomputed before touch-down, before clicks and after layout. The dropdownShown flag
 * is kept in step with the popup and drives the adapter's expanded state and the rotation of the
 * expand icon. Layout size changes, configuration changes and detaching all close the popup.
 */
package com.renralix.gamesdk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;

import java.lang.reflect.Field;

import device.DeviceUtil;

import app.res2.ViewIds;

public class PhoneSpinner extends AppCompatSpinner implements View.OnLayoutChangeListener {

    /**
     * Null when the reflection in hookPopupWindow fails; every step that touches the popup checks
     * for this.
     */
    private ListPopupWindow popupWindow;
    private PhoneSpinnerAdapter phoneAdapter;
    /**
     * Set true after a touch or click opens the popup. Set false on dismiss, on regaining window
     * focus, and in dismissPopup.
     */
    private boolean dropdownShown = false;
    private View rootView;

    public PhoneSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        hookPopupWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Watches the whole window's root so that any change in its size closes an open popup,
        // through onLayoutChange.
        rootView = getRootView();
        rootView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPopup();
    }

    @Override
    public void onDetachedFromWindow() {
        if (rootView != null) {
            rootView.removeOnLayoutChangeListener(this);
            rootView = null;
        }
        dismissPopup();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A change in the spinner's own bounds closes the popup; the position is refreshed either
        // way.
        if (changed) {
            dismissPopup();
        }
        updatePopupPosition();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only width or height changes count; a root that moves without resizing keeps the popup
        // open.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            dismissPopup();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The position is computed before super handles the touch, so a popup opened by this touch
        // uses the fresh offsets.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            updatePopupPosition();
        }
        boolean touched = super.onTouchEvent(event);
        if (popupWindow != null && popupWindow.isShowing()) {
            setDropdownShown(true);
        }
        return touched;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining window focus while still marked as open is treated as the dropdown having
        // closed.
        if (dropdownShown && hasWindowFocus) {
            setDropdownShown(false);
        }
    }

    @Override
    public boolean performClick() {
        updatePopupPosition();
        boolean result = super.performClick();
        if (result) {
            setDropdownShown(true);
        }
        return result;
    }

    public void setDropdownShown(boolean shown) {
        // notifyDataSetChanged runs only when the state actually flips, which avoids rebinding
        // rows on repeated calls.
        boolean changed = dropdownShown != shown;
        dropdownShown = shown;
        if (phoneAdapter != null) {
            phoneAdapter.setExpanded(shown);
            if (changed) {
                phoneAdapter.notifyDataSetChanged();
            }
        }
        View selectedView = getSelectedView();
        if (selectedView != null) {
            ImageView expandIcon = selectedView.findViewById(ViewIds.img_expand);
            if (expandIcon != null) {
                // Rotation 0 when open and 180 when closed flips the icon vertically.
                expandIcon.setRotationX(shown ? 0f : 180f);
            }
        }
    }

    public void setPhoneAdapter(PhoneSpinnerAdapter adapter) {
        phoneAdapter = adapter;
        setAdapter(adapter);
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (dropdownShown) {
            setDropdownShown(false);
        }
    }

    /**
     * Reads the private field "mPopup" of AppCompatSpinner. If the value is not a ListPopupWindow, popupWindow
     * stays null and every popup-dependent step is skipped. Any Throwable is swallowed so
     * construction never fails here.
     */
    private void hookPopupWindow() {
        try {
            Field field = AppCompatSpinner.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object value = field.get(this);
            if (!(value instanceof ListPopupWindow)) {
                return;
            }
            popupWindow = (ListPopupWindow) value;
            setPopupBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    PhoneSpinner.this.setDropdownShown(false);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private void updatePopupPosition() {
        View selectedView = getSelectedView();
        View inputView = selectedView == null ? null
                : selectedView.findViewById(ViewIds.recent_account_input);
        // Before the first layout the input has zero width; positioning is skipped then and
        // retried on the next layout or touch.
        if (inputView == null || inputView.getWidth() <= 0) {
            return;
        }

        Rect rect = new Rect(0, 0, inputView.getWidth(), inputView.getHeight());
        // Converts the input's bounds into this spinner's coordinates, which are the basis for the
        // offsets.
        offsetDescendantRectToMyCoords(inputView, rect);
        // In panel mode an ancestor is scaled, so sizes are multiplied by that scale; an input 300
        // px wide at scale 0.8 gives a 240 px dropdown.
        float scale = DeviceUtil.isPanelMode() ? getPanelScale() : 1f;
        setDropDownWidth(Math.round(rect.width() * scale));
        if (DeviceUtil.isPanelMode() && popupWindow != null) {
            int[] spinnerLocation = new int[2];
            int[] inputLocation = new int[2];
            getLocationOnScreen(spinnerLocation);
            inputView.getLocationOnScreen(inputLocation);
            popupWindow.setOverlapAnchor(false);
            // With overlapAnchor off, the offset counts from the spinner's bottom. Input top on
            // screen + scaled input height − spinner top − spinner height places the popup's top
            // at the input's scaled bottom.
            setDropDownVerticalOffset(inputLocation[1]
                    + Math.round(inputView.getHeight() * scale) - spinnerLocation[1] - getHeight());
        }

        // In RTL the offset is measured from the right padding edge to the input's right side; in
        // LTR it runs from the left padding edge.
        int horizontalOffset = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? Math.round((getWidth() - getPaddingRight() - rect.right) * scale)
                : Math.round((rect.left - getPaddingLeft()) * scale);
        setDropDownHorizontalOffset(horizontalOffset);
    }

    /**
     * Walks up the parents to the view with id game_sdk_recent_root and returns its horizontal
     * scale, or 1 when no such ancestor exists.
     */
    float getPanelScale() {
        View view = this;
        while (view != null) {
            if (view.getId() == ViewIds.game_sdk_recent_root) {
                return view.getScaleX();
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return 1f;
    }
}
