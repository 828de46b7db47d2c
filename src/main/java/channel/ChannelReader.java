/*
 * Reads the property from the APK through CpsInfoUtil and normalises it: a missing or empty value
 * becomes null, and anything else is returned with surrounding whitespace trimmed.
 */
package channel;

import android.content.Context;
import android.text.TextUtils;

import app.cps.CpsInfoUtil;

/**
 * Reads the package's channel string, "source__position" (e.g. "toutiao__12"), written into the
 * APK at packaging time. It is the "channel" key of META-INF/channel_renralix_info.properties, the
 * file that CpsInfoUtil reads its cps keys from.
 */
public final class ChannelReader {

    private ChannelReader() {}

    /**
     * The channel string, or null when the package carries none or the APK cannot be read.
     */
    public static String readChannel(Context context) {
        String channel = CpsInfoUtil.readZipProperty(context, "channel");
        // A value of only spaces passes the emptiness check and comes back as an empty string.
        return TextUtils.isEmpty(channel) ? null : channel.trim();
    }
}
