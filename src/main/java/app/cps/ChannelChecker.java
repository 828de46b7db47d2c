/*
 * Maps a payment channel name to the app it needs, asks the PackageManager whether that app is
 * installed, and returns the result together with a name to show.
 */
package app.cps;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * 检查支付渠道所需的 App 是否已安装。渠道名含 ali 为支付宝，含 wx 或 wechat 为微信（与 PayFragment 选图标的规则相同）。
 * Android 11 起需要在清单的 queries 中声明这两个包名，否则总是查不到。
 */
public final class ChannelChecker {

    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private ChannelChecker() {}

    /**
     * A channel that needs no app (any other name) counts as installed and keeps its own name as
     * the display name.
     */
    public static Status check(Context context, String channelName) {
        // Lower-casing with Locale.US keeps the matching independent of the device language, so
        // "AliPay" or "WX_PAY" also match.
        String name = channelName == null ? "" : channelName.toLowerCase(Locale.US);
        // The Alipay test runs first, so a name that contains both "ali" and "wx" counts as
        // Alipay.
        if (name.contains("ali")) {
            return new Status(isInstalled(context, ALIPAY_PACKAGE), "支付宝");
        }
        if (name.contains("wx") || name.contains("wechat")) {
            return new Status(isInstalled(context, WECHAT_PACKAGE), "微信");
        }
        // Returns the caller's original spelling, not the lower-cased copy.
        return new Status(true, channelName == null ? "" : channelName);
    }

    private static boolean isInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // Flags 0 ask for no extra info; a missing package throws NameNotFoundException, which
            // is treated as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Result of {@link #check}. */
    public static final class Status {
        private final boolean installed;
        private final String displayName;

        public Status(boolean installed, String displayName) {
            this.installed = installed;
            this.displayName = displayName;
        }

        public boolean isInstalled() {
            return installed;
        }

        /** The app's name to show to the user, e.g. "微信". */
        public String getDisplayName() {
            return displayName;
        }
    }
}
