/*
 * Reads and writes SharedPreferences, by default in the private file named by SDK_PREFS_NAME. The
 * *2 methods and the uuid accessors take their Context from SdkManager and fall back quietly when
 * it is null: getters return the default and setters drop the write. The *From methods use the
 * caller's Context instead and do no null check, so that Context must be non-null.
 */
package app.cps;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.SdkManager;

/**
 * SharedPreferences 的统一封装。
 * <p>
 * 默认命名空间为 {@code "WelneVia"}，也可以指定其他偏好文件名。
 */
public class PrefsStore {

    /** 默认的偏好文件命名空间 */
    private static final String SDK_PREFS_NAME = "WelneVia";

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user ID.
        return context.getSharedPreferences(SDK_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- 通用 getter（以 SdkManager.getContext() 为来源）----

    public static String getString2(String key, String defValue) {
        // When SdkManager holds no context, defValue is returned instead of an exception being
        // thrown.
        Context context = SdkManager.getInstance().getContext();
        if (context == null) return defValue;
        return getPrefs(context).getString(key, defValue);
    }

    public static int getInt2(String key, int defValue) {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) return defValue;
        return getPrefs(context).getInt(key, defValue);
    }

    public static boolean getBoolean2(String key, boolean defValue) {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) return defValue;
        return getPrefs(context).getBoolean(key, defValue);
    }

    // ---- 通用 setter ----

    public static void putString2(String key, String value) {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) return;
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A read right after this call already sees the new value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putInt2(String key, int value) {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) return;
        getPrefs(context).edit().putInt(key, value).apply();
    }

    // ---- 具名存取（支持指定 context）----

    public static String getStringFrom(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static boolean getBooleanFrom(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putStringFrom(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putBooleanFrom(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    // ---- uuid ----

    public static String getUuid() {
        Context context = SdkManager.getInstance().getContext();
        // With no context this returns "". getString2 would return "" in the same case, so this
        // check only shortens the path.
        if (context == null) return "";
        return getString2("uuid", "");
    }

    public static void setUuid(String uuid) {
        // Writing through putStringNamed with SDK_PREFS_NAME targets the same file that getUuid
        // reads through getString2.
        putStringNamed(SDK_PREFS_NAME, "uuid", uuid);
    }

    public static void putStringNamed(String name, String key, String value) {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) return;
        getPrefsNamed(context, name).edit().putString(key, value).apply();
    }

    /** name 为 null 时使用默认命名空间。 */
    public static android.content.SharedPreferences getPrefsNamed(Context context, String name) {
        // Passing null selects SDK_PREFS_NAME, so getPrefsNamed(context, null) opens the same file
        // as getPrefs(context).
        return context.getSharedPreferences(name == null ? SDK_PREFS_NAME : name, Context.MODE_PRIVATE);
    }

    public PrefsStore() {}
}
