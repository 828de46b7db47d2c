/*
 * A Button whose background drawable and text color come from a style name passed to
 * setButtonStyle. When DeviceUtil.isLmMode() is true, LM drawables and colors are used instead.
 * The mode is read on each call, so a style applied earlier does not follow a later change of
 * mode. Subclasses fix a style in their constructors.
 */
package com.selteto.common.style;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import device.DeviceUtil;

import app.account.DrawableIds;

public class StyleButton extends android.widget.Button {

    /* *
     * value:
     * general深色 attention浅色 attentionUnclickable灰色
     * */
    public StyleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Names other than the five cases leave the button unchanged. Only the two attention variants
     * change clickability.
     */
    public void setButtonStyle(String style) {
        switch (style) {
            case "attention": {
                applyAttentionStyle();
                break;
            }
            case "general": {
                applyGeneralStyle();
                break;
            }
            case "generalNew": {
                applyGeneralNewStyle();
                break;
            }
            case "attentionUnclickable": {
                applyAttentionUnclickableStyle();
                break;
            }
            case "attentionClickable": {
                applyAttentionClickableStyle();
                break;
            }
        }
    }


    private void applyAttentionStyle() {
        int bgRes;
        String textColor;
        if (DeviceUtil.isLmMode()) {
            bgRes = DrawableIds.bamboo_bg_btn_light_lm;
            textColor = "#FFFFFFFF";
        } else {
            bgRes = DrawableIds.bamboo_bg_btn_light;
            textColor = "#FF6E6E71";
        }
        setBackgroundResource(bgRes);
        // Color.parseColor reads eight-digit values with alpha first; six-digit values are opaque.
        setTextColor(Color.parseColor(textColor));
    }


    private void applyAttentionClickableStyle() {
        // Same look as attention, but it also sets the button clickable again, which undoes
        // attentionUnclickable.
        applyAttentionStyle();
        setClickable(true);
    }

    private void applyAttentionUnclickableStyle() {
        setBackgroundResource(DrawableIds.shape_btn_grey_bg);
        setTextColor(Color.parseColor("#FF8C8A8C"));
        setClickable(false);
    }

    /**
     * Uses bamboo_bg_btn_dark in both modes; only the text color follows the mode, unlike
     * applyGeneralStyle.
     */
    private void applyGeneralNewStyle() {
        int bgRes;
        String textColor = "#CC2C2C2F";
        if (DeviceUtil.isLmMode()) {
            bgRes = DrawableIds.bamboo_bg_btn_dark;
            textColor = "#2F2F2F";
        } else {
            bgRes = DrawableIds.bamboo_bg_btn_dark;
        }
        setBackgroundResource(bgRes);
        setTextColor(Color.parseColor(textColor));
    }

    private void applyGeneralStyle() {
        int bgRes;
        // The default color, replaced only in LM mode.
        String textColor = "#CC2C2C2F";
        if (DeviceUtil.isLmMode()) {
            bgRes = DrawableIds.bamboo_bg_btn_dark_lm;
            textColor = "#2F2F2F";
        } else {
            bgRes = DrawableIds.bamboo_bg_btn_dark;
        }
        setBackgroundResource(bgRes);
        setTextColor(Color.parseColor(textColor));
    }
}
