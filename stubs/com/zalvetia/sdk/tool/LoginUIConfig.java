/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Look of the auth page, made with {@link Builder}. Sizes are in dp (text sizes in sp unless
 * textSizeIsDp). The stand-in page uses the number, button, privacy, loading, custom-view, back
 * and dialog values; the offsets are kept as given.
 */
public final class LoginUIConfig {

    /**
     * Click on a custom view added with {@link Builder#addCustomView}.
     */
    public interface CustomViewListener {
        void onClick(Context context, View view);
    }

    /**
     * A view the host adds to the auth page.
     */
    public static final class CustomView {
        public final View view;
        public final boolean finishOnClick;
        /** Second flag of addCustomView; the stand-in page lays every custom view out the same way. */
        public final boolean secondFlag;
        public final CustomViewListener listener;

        CustomView(View view, boolean finishOnClick, boolean secondFlag, CustomViewListener listener) {
            this.view = view;
            this.finishOnClick = finishOnClick;
            this.secondFlag = secondFlag;
            this.listener = listener;
        }
    }

    public final boolean dialogTheme;
    public final int dialogWidth;
    public final int dialogHeight;
    public final int dialogOffsetX;
    public final int dialogOffsetY;
    public final boolean dialogBottom;
    public final float dialogDimAmount;
    public final Drawable authBackground;
    public final boolean statusBarHidden;
    public final boolean navHidden;
    public final boolean logoHidden;
    public final boolean sloganHidden;
    public final boolean backPressedAvailable;
    public final View loadingView;
    public final int numberColor;
    public final boolean numberBold;
    public final int numberSize;
    public final boolean textSizeIsDp;
    public final int numFieldOffsetY;
    public final String logBtnText;
    public final int logBtnTextSize;
    public final boolean logBtnTextBold;
    public final int logBtnTextColor;
    public final Drawable logBtnBackground;
    public final int logBtnWidth;
    public final int logBtnHeight;
    public final int logBtnOffsetY;
    public final boolean privacyState;
    public final boolean privacyActivityEnabled;
    public final Drawable checkedImg;
    public final Drawable uncheckedImg;
    public final int checkBoxWidth;
    public final int checkBoxHeight;
    public final int[] checkBoxMargin;
    public final boolean checkBoxTipDisabled;
    public final int privacyOffsetX;
    public final int privacyOffsetY;
    public final int privacyTextSize;
    public final float privacyLineSpacingExtra;
    public final float privacyLineSpacingMultiplier;
    public final boolean privacyGravityHorizontalCenter;
    public final boolean privacyOffsetGravityLeft;
    public final boolean operatorPrivacyAtLast;
    public final int privacyBaseColor;
    public final int privacyLinkColor;
    public final String privacyOneName;
    public final String privacyOneUrl;
    public final String privacyTwoName;
    public final String privacyTwoUrl;
    /** The five joining texts of the privacy line, in the order given to setPrivacyText. */
    public final String[] privacyTexts;
    public final List<CustomView> customViews;

    private LoginUIConfig(Builder b) {
        dialogTheme = b.dialogTheme;
        dialogWidth = b.dialogWidth;
        dialogHeight = b.dialogHeight;
        dialogOffsetX = b.dialogOffsetX;
        dialogOffsetY = b.dialogOffsetY;
        dialogBottom = b.dialogBottom;
        dialogDimAmount = b.dialogDimAmount;
        authBackground = b.authBackground;
        statusBarHidden = b.statusBarHidden;
        navHidden = b.navHidden;
        logoHidden = b.logoHidden;
        sloganHidden = b.sloganHidden;
        backPressedAvailable = b.backPressedAvailable;
        loadingView = b.loadingView;
        numberColor = b.numberColor;
        numberBold = b.numberBold;
        numberSize = b.numberSize;
        textSizeIsDp = b.textSizeIsDp;
        numFieldOffsetY = b.numFieldOffsetY;
        logBtnText = b.logBtnText;
        logBtnTextSize = b.logBtnTextSize;
        logBtnTextBold = b.logBtnTextBold;
        logBtnTextColor = b.logBtnTextColor;
        logBtnBackground = b.logBtnBackground;
        logBtnWidth = b.logBtnWidth;
        logBtnHeight = b.logBtnHeight;
        logBtnOffsetY = b.logBtnOffsetY;
        privacyState = b.privacyState;
        privacyActivityEnabled = b.privacyActivityEnabled;
        checkedImg = b.checkedImg;
        uncheckedImg = b.uncheckedImg;
        checkBoxWidth = b.checkBoxWidth;
        checkBoxHeight = b.checkBoxHeight;
        checkBoxMargin = b.checkBoxMargin.clone();
        checkBoxTipDisabled = b.checkBoxTipDisabled;
        privacyOffsetX = b.privacyOffsetX;
        privacyOffsetY = b.privacyOffsetY;
        privacyTextSize = b.privacyTextSize;
        privacyLineSpacingExtra = b.privacyLineSpacingExtra;
        privacyLineSpacingMultiplier = b.privacyLineSpacingMultiplier;
        privacyGravityHorizontalCenter = b.privacyGravityHorizontalCenter;
        privacyOffsetGravityLeft = b.privacyOffsetGravityLeft;
        operatorPrivacyAtLast = b.operatorPrivacyAtLast;
        privacyBaseColor = b.privacyBaseColor;
        privacyLinkColor = b.privacyLinkColor;
        privacyOneName = b.privacyOneName;
        privacyOneUrl = b.privacyOneUrl;
        privacyTwoName = b.privacyTwoName;
        privacyTwoUrl = b.privacyTwoUrl;
        privacyTexts = b.privacyTexts.clone();
        customViews = Collections.unmodifiableList(new ArrayList<>(b.customViews));
    }

    public static final class Builder {
        private boolean dialogTheme;
        private int dialogWidth;
        private int dialogHeight;
        private int dialogOffsetX;
        private int dialogOffsetY;
        private boolean dialogBottom;
        private float dialogDimAmount = 0.5f;
        private Drawable authBackground;
        private boolean statusBarHidden;
        private boolean navHidden;
        private boolean logoHidden;
        private boolean sloganHidden;
        private boolean backPressedAvailable = true;
        private View loadingView;
        private int numberColor = 0xFF000000;
        private boolean numberBold;
        private int numberSize = 18;
        private boolean textSizeIsDp;
        private int numFieldOffsetY;
        private String logBtnText = "本机号码一键登录";
        private int logBtnTextSize = 15;
        private boolean logBtnTextBold;
        private int logBtnTextColor = 0xFFFFFFFF;
        private Drawable logBtnBackground;
        private int logBtnWidth;
        private int logBtnHeight;
        private int logBtnOffsetY;
        private boolean privacyState;
        private boolean privacyActivityEnabled = true;
        private Drawable checkedImg;
        private Drawable uncheckedImg;
        private int checkBoxWidth;
        private int checkBoxHeight;
        private int[] checkBoxMargin = new int[4];
        private boolean checkBoxTipDisabled;
        private int privacyOffsetX;
        private int privacyOffsetY;
        private int privacyTextSize = 12;
        private float privacyLineSpacingExtra;
        private float privacyLineSpacingMultiplier = 1.0f;
        private boolean privacyGravityHorizontalCenter;
        private boolean privacyOffsetGravityLeft;
        private boolean operatorPrivacyAtLast;
        private int privacyBaseColor = 0xFF666666;
        private int privacyLinkColor = 0xFF0085D0;
        private String privacyOneName;
        private String privacyOneUrl;
        private String privacyTwoName;
        private String privacyTwoUrl;
        private String[] privacyTexts = {"同意", "和", "、", "", ""};
        private final List<CustomView> customViews = new ArrayList<>();

        public Builder setDialogTheme(boolean dialog, int width, int height, int offsetX, int offsetY, boolean bottom) {
            dialogTheme = dialog;
            dialogWidth = width;
            dialogHeight = height;
            dialogOffsetX = offsetX;
            dialogOffsetY = offsetY;
            dialogBottom = bottom;
            return this;
        }

        public Builder setDialogDimAmount(float amount) {
            dialogDimAmount = amount;
            return this;
        }

        public Builder setAuthBGImgPath(Drawable background) {
            authBackground = background;
            return this;
        }

        public Builder setStatusBarHidden(boolean hidden) {
            statusBarHidden = hidden;
            return this;
        }

        public Builder setAuthNavHidden(boolean hidden) {
            navHidden = hidden;
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            logoHidden = hidden;
            return this;
        }

        public Builder setSloganHidden(boolean hidden) {
            sloganHidden = hidden;
            return this;
        }

        public Builder setBackPressedAvailable(boolean available) {
            backPressedAvailable = available;
            return this;
        }

        public Builder setLoadingView(View view) {
            loadingView = view;
            return this;
        }

        public Builder setNumberColor(int color) {
            numberColor = color;
            return this;
        }

        public Builder setNumberBold(boolean bold) {
            numberBold = bold;
            return this;
        }

        public Builder setNumberSize(int size) {
            numberSize = size;
            return this;
        }

        public Builder setTextSizeIsdp(boolean isDp) {
            textSizeIsDp = isDp;
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            numFieldOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public Builder setLogBtnTextSize(int size) {
            logBtnTextSize = size;
            return this;
        }

        public Builder setLogBtnTextBold(boolean bold) {
            logBtnTextBold = bold;
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            logBtnTextColor = color;
            return this;
        }

        public Builder setLogBtnImgPath(Drawable background) {
            logBtnBackground = background;
            return this;
        }

        public Builder setLogBtnWidth(int width) {
            logBtnWidth = width;
            return this;
        }

        public Builder setLogBtnHeight(int height) {
            logBtnHeight = height;
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            logBtnOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            privacyState = checked;
            return this;
        }

        public Builder setPrivacyActivityEnabled(boolean enabled) {
            privacyActivityEnabled = enabled;
            return this;
        }

        public Builder setCheckedImgPath(Drawable drawable) {
            checkedImg = drawable;
            return this;
        }

        public Builder setUncheckedImgPath(Drawable drawable) {
            uncheckedImg = drawable;
            return this;
        }

        public Builder setCheckBoxWH(int width, int height) {
            checkBoxWidth = width;
            checkBoxHeight = height;
            return this;
        }

        public Builder setCheckBoxMargin(int left, int top, int right, int bottom) {
            checkBoxMargin = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder setCheckBoxTipDisable(boolean disabled) {
            checkBoxTipDisabled = disabled;
            return this;
        }

        public Builder setPrivacyOffsetX(int offsetX) {
            privacyOffsetX = offsetX;
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            privacyOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyTextSize(int size) {
            privacyTextSize = size;
            return this;
        }

        public Builder setPrivacyTextLineSpacing(float extra, float multiplier) {
            privacyLineSpacingExtra = extra;
            privacyLineSpacingMultiplier = multiplier;
            return this;
        }

        public Builder setPrivacyGravityHorizontalCenter(boolean center) {
            privacyGravityHorizontalCenter = center;
            return this;
        }

        public Builder setPrivacyOffsetGravityLeft(boolean left) {
            privacyOffsetGravityLeft = left;
            return this;
        }

        public Builder setOperatorPrivacyAtLast(boolean atLast) {
            operatorPrivacyAtLast = atLast;
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            privacyBaseColor = baseColor;
            privacyLinkColor = linkColor;
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            privacyOneName = name;
            privacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            privacyTwoName = name;
            privacyTwoUrl = url;
            return this;
        }

        /**
         * The privacy line is text1, the three names joined by text2 and text3, then text4 and
         * text5. The operator terms come first, or last with operatorPrivacyAtLast; names not set
         * are left out.
         */
        public Builder setPrivacyText(String text1, String text2, String text3, String text4, String text5) {
            privacyTexts = new String[]{text1, text2, text3, text4, text5};
            return this;
        }

        public Builder addCustomView(View view, boolean finishOnClick, boolean secondFlag, CustomViewListener listener) {
            customViews.add(new CustomView(view, finishOnClick, secondFlag, listener));
            return this;
        }

        public LoginUIConfig build() {
            return new LoginUIConfig(this);
        }
    }
}
