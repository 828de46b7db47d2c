/*
 * Holds two request URL prefixes ending in an open query parameter, plus a separator string.
 */
package app.util3;

public abstract class RapidAuthUrls {
    public static String initUrl = "https://yun.tim.qq.com/v5/rapidauth/init?sdkappid=";
    public static String logUrl = "https://yun.tim.qq.com/v5/rapidauth/log?sdkappid=";
    public static String separator = "h,";
}
