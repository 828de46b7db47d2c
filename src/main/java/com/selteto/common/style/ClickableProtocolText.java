/*
 * A TextView that takes DeviceUtil's protocol text color once, at construction; any later
 * setTextColor call replaces it.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;

import device.DeviceUtil;

public class ClickableProtocolText extends android.widget.TextView {

    public ClickableProtocolText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyProtocolColor();
    }

    private void applyProtocolColor() {
        setTextColor(DeviceUtil.getProtocolTextColor());
    }

}
