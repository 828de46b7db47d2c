/*
 * Re-exports one generated string resource id from R as a constant.
 */
package app.account;

/**
 * String 资源ID引用类
 */
public final class StringIds {
    private StringIds() {}

    public static final int zhuzisdk_common_crash_toast = R.string.zhuzisdk_common_crash_toast;
}
