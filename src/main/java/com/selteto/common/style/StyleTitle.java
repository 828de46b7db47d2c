/*
 * A title bar that reads titleStyle, titleText, showBack and showClose from its XML attributes at
 * construction. It inflates one of several title layouts into itself, using LM variants when
 * DeviceUtil.isLmMode() is true. Back and close buttons are wired to private handlers that forward
 * clicks to backClickListener and closeClickListener, which callers set afterwards. Style "3"
 * gives the logo title, "2" the clickable title, and any other value the simple title with no
 * buttons. Nothing is inflated again later, so the attributes and the mode take effect only once.
 */
package com.selteto.common.style;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import device.DeviceUtil;

import log.Logger;

import app.account.DrawableIds;
import app.account.ViewIds;
import app.account.LayoutIds;
import app.res2.StyleableRes;

import app.cps.AppInfo;

public class StyleTitle extends FrameLayout {

    /**
     * Public and read by every handler, so replacing either field also changes what buttons that
     * are already wired do.
     */
    public View.OnClickListener backClickListener;
    public View.OnClickListener closeClickListener;


    /**
     * 用法：
     * 1.在布局文件中通过 app:titleStyle、app:titleText、app:showBack、app:showClose 配置标题
     * 2.在代码中设置自定义标题回调
     * titleView.setBackClickListener(this);
     * titleView.setCloseClickListener(this);
     */

    public final String simpleStyle = "1";
    /**
     * These are compile-time constants even though they are instance fields, which lets
     * applyAttributes use them as switch case labels.
     */
    public final String clickableStyle = "2";
    public final String logoStyle = "3";

    public StyleTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyleTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleableRes.StyleTitle, defStyleAttr, 0);

        // -1 marks an absent attribute; the text stays empty unless a real resource ID was given.
        int textId = a.getResourceId(StyleableRes.StyleTitle_titleText, -1);
        String style = a.getString(StyleableRes.StyleTitle_titleStyle);
        String textStr = "";
        if (textId > 0) {
            textStr = context.getResources().getString(textId);
        }

        boolean showBack = a.getBoolean(StyleableRes.StyleTitle_showBack, false);
        // By default the close button shows and the back button does not.
        boolean showClose = a.getBoolean(StyleableRes.StyleTitle_showClose, true);

        // Recycled once the values are copied out, before any layout is inflated.
        safeRecycle(a);

        switch (style) {
            case logoStyle: {
                addLogoTitle(context, textStr, showBack, showClose);
                break;
            }
            case clickableStyle: {
                addClickableTitle(context, textStr, showBack, showClose);
                break;
            }
            default: {
                addSimpleTitle(context, textStr);
                break;
            }
        }
    }

    /**
     * Errors from recycle are swallowed, so a failed recycle cannot stop the title from being
     * built.
     */
    private void safeRecycle(TypedArray a) {
        try {
            a.recycle();
        } catch (Throwable ignored) {
        }
    }

    private void onLmBackClicked(View v) {
        backClickListener.onClick(v);
    }

    private void onLmCloseClicked(View v) {
        closeClickListener.onClick(v);
    }

    private void onBackClicked(View v) {
        backClickListener.onClick(v);
    }

    private void onCloseClicked(View v) {
        closeClickListener.onClick(v);
    }

    private void onLogoCloseClicked(View v) {
        closeClickListener.onClick(v);
    }

    /**
     * With this view as root and attaching on, the inflater returns this view itself, so the
     * findViewById calls that follow search the whole title.
     */
    private View inflateLayout(Context ctx, int layoutId) {
        return LayoutInflater.from(ctx).inflate(layoutId, this);
    }

    private void addClickableTitle(final Context ctx, String text, boolean showBack,
            boolean showClose) {
        // Both branches set button visibility from the flags and wire back and close the same way;
        // only the layout and view IDs differ by mode.
        View titleView;
        if (DeviceUtil.isLmMode()) {
            titleView = inflateLayout(ctx, LayoutIds.bamboo_title_lm_clickable);
            View backBtn = titleView.findViewById(ViewIds.bamboo_title_lm_back);
            backBtn.setVisibility(showBack ? VISIBLE : GONE);
            backBtn.setOnClickListener(this::onLmBackClicked);
            View closeBtn = titleView.findViewById(ViewIds.bamboo_title_lm_close);
            closeBtn.setVisibility(showClose ? VISIBLE : GONE);
            closeBtn.setOnClickListener(this::onLmCloseClicked);
            setTitleText(titleView, ViewIds.bamboo_title_lm_tv, text);
        } else {
            titleView = inflateLayout(ctx, LayoutIds.bamboo_title_renralix_clickable);
            View backBtn = titleView.findViewById(ViewIds.bamboo_title_back);
            backBtn.setVisibility(showBack ? VISIBLE : GONE);
            backBtn.setOnClickListener(this::onBackClicked);
            View closeBtn = titleView.findViewById(ViewIds.bamboo_title_close);
            closeBtn.setVisibility(showClose ? VISIBLE : GONE);
            closeBtn.setOnClickListener(this::onCloseClicked);
            setTitleText(titleView, ViewIds.bamboo_title_tv, text);
        }
    }

    private void addLogoTitle(final Context ctx, String text, boolean showBack, boolean showClose) {
        View titleView;
        if (DeviceUtil.isLmMode()) {
            // In LM mode, the logo style reuses the clickable layout and shows the title text but
            // no logo.
            titleView = inflateLayout(ctx, LayoutIds.bamboo_title_lm_clickable);
            View backBtn = titleView.findViewById(ViewIds.bamboo_title_lm_back);
            backBtn.setVisibility(showBack ? VISIBLE : GONE);
            // The method reference reads the listener at click time, so setBackClickListener
            // can run after construction.
            backBtn.setOnClickListener(this::onLmBackClicked);
            View closeBtn = titleView.findViewById(ViewIds.bamboo_title_lm_close);
            closeBtn.setVisibility(showClose ? VISIBLE : GONE);
            closeBtn.setOnClickListener(this::onLogoCloseClicked);
            setTitleText(titleView, ViewIds.bamboo_title_lm_tv, text);
        } else {
            // Outside LM mode the logo layout gets only its image; text, showBack and showClose
            // are ignored and no button is wired.
            titleView = inflateLayout(ctx, LayoutIds.bamboo_title_renralix_logo);
            ImageView logo = titleView.findViewById(ViewIds.bamboo_title_logo);
            logo.setImageResource(getLogoResId(ctx));
        }
    }

    private void addSimpleTitle(Context ctx, String text) {
        View titleView;
        if (DeviceUtil.isLmMode()) {
            titleView = inflateLayout(ctx, LayoutIds.bamboo_title_lm_simple);
            // With no title text, the LM simple layout hides its divider line and leaves the text
            // view as the layout defines it.
            if (text.isEmpty()) {
                View line = titleView.findViewById(ViewIds.bamboo_title_lm_line);
                line.setVisibility(GONE);
            } else {
                setTitleText(titleView, ViewIds.bamboo_title_lm_tv, text);
            }
        } else {
            titleView = inflateLayout(ctx, LayoutIds.bamboo_title_renralix_simple);
            setTitleText(titleView, ViewIds.bamboo_title_tv, text);
        }
    }

    private void setTitleText(View titleView, int viewId, String text) {
        TextView tvTitleText = titleView.findViewById(viewId);
        tvTitleText.setText(text);
    }

    /**
     * Starts from bamboo_logo, which is also passed as the default to the meta-data lookup of
     * "bamboo_icon". If the lookup throws, the error is logged and bamboo_logo is returned.
     */
    public int getLogoResId(Context ctx) {
        int drawableId = DrawableIds.bamboo_logo;
        try {
            drawableId = AppInfo.getMetaDataInt(
                    ctx, "bamboo_icon",
                    DrawableIds.bamboo_logo);

        } catch (Exception ex) {
            Logger.logUnhandled(ex);
        }
        return drawableId;
    }

    /**
     * Only stores the listener; buttons that are already wired use it on their next click.
     */
    public void setBackClickListener(View.OnClickListener clickListener) {
        this.backClickListener = clickListener;
    }

    public void setCloseClickListener(View.OnClickListener clickListener) {
        this.closeClickListener = clickListener;
    }
}
