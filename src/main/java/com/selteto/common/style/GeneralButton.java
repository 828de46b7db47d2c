/*
 * A Button that always starts with the "general" style, applied when it is inflated from layout
 * XML.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;

public class GeneralButton extends StyleButton {

    public GeneralButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonStyle("general");
    }
}
