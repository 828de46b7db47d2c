/*
 * A TextView that takes DeviceUtil's clickable text color once, at construction; any later
 * setTextColor call replaces it.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;

import device.DeviceUtil;

public class ClickableText extends android.widget.TextView {

    public ClickableText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyClickableColor();
    }

    private void applyClickableColor() {
        setTextColor(DeviceUtil.getClickableTextColor());
    }

}
