/*
 * Persists SDK settings in SharedPreferences: a saved Locale and server-backed key/value pairs
 * live in the "Game_Sdk" file, while the int and string lookups read another file through the
 * SdkManager context. Server-backed values are stored under the prefix joined directly to the key.
 * loadValue answers from that local entry and asks the server only when the entry is empty, then
 * writes the server's answer back without sync. saveValue with needSync writes locally only after
 * the server accepts the value.
 */
package app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.SdkManager;
import callback.StorageCallback;
import http.ResponseCallback;
import app.bamboo.BambooApi;
import log.Logger;

import java.util.Locale;

/**
 * 偏好设置存储类
 * 管理应用程序的SharedPreferences存储
 * 包括语言设置和配置数据等持久化存储
 */
public class PreferenceStore {
    /**
     * Both entries go together, so getLocale returns null afterwards.
     */
    public static void clearLocale(Context ctx) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.remove("Language");
        editor.remove("Country");
        editor.apply();
    }

    /**
     * The default comes back when name is null, when there is no context, or when the read throws,
     * for example with ClassCastException when a non-int is stored under that name.
     */
    public static int getIntSetting(String name, int defaultInt) {
        if (name == null) {
            return defaultInt;
        }
        Context ctx = SdkManager.getInstance().getContext();

        if (ctx == null) {
            return defaultInt;
        }

        SharedPreferences pref = null;
        try {
            // getIntSetting and getStringSetting read "renralix_game_sdk", a different file from the
            // "Game_Sdk" file behind getPrefs.
            pref = ctx.getSharedPreferences("renralix_game_sdk", Context.MODE_PRIVATE);
            return pref.getInt(name, defaultInt);
        } catch (Exception e) {
            return defaultInt;
        }
    }

    public static Locale getLocale(Context ctx) {
        final SharedPreferences prefs = getPrefs(ctx);
        String lang = prefs.getString("Language", "");
        String countryCode = prefs.getString("Country", "");

        Locale mLocale = null;

        // Both parts must be non-empty: "zh" with "CN" builds zh_CN, while "en" with an empty
        // country returns null.
        if (lang != null && countryCode != null && !lang.equals("") && !countryCode.equals("")) {
            mLocale = new Locale(lang, countryCode);
        }
        return mLocale;
    }

    public static void loadValue(Context ctx, String pck, String key, final StorageCallback call) {
        // The storage key is the plain concatenation, so "user" + "token" and "use" + "rtoken"
        // share the entry "usertoken".
        String obscured = pck + key;

        SharedPreferences prefs = getPrefs(ctx);
        String obscuredValue = prefs.getString(pck + key, "");
        if (obscuredValue == null) {
            obscuredValue = "";
        }
        Logger.debugWithTag("storage", "local pre=" + pck + "key=" + key + "value=" + obscuredValue);

        // An empty string counts as missing. saveValue never stores empty strings, so an empty
        // value here always means nothing was saved.
        if (obscuredValue.equals("")) {
            final Context context = ctx;
            final String plainKey = key;
            final String prefix = pck;

            // 本地没有时从服务端加载, 成功后写入本地
            BambooApi.ignoredRequest(obscured, new ResponseCallback() {

                @Override public void onSuccess(String value) {
                    String plainValue = value;
                    Logger.debugWithTag("storage", "load server pre=" + prefix + "key=" + key + "value=" + plainValue);
                    // needSync is false, so the server value goes straight to local storage. An
                    // empty server value is dropped by saveValue, but the callback still receives
                    // it.
                    saveValue(context, prefix, plainKey, plainValue, false);

                    if (call != null) {
                        call.onSuccess(plainKey, plainValue);
                    }
                }

                @Override public void onFail(int code, String msg) {
                    if (call != null) {
                        call.onFail(plainKey, msg);
                    }
                }
            });
            return;
        }

        // On a local hit the callback runs synchronously on the caller's thread; the server path
        // calls it later from the response callback.
        if (call != null) {
            call.onSuccess(key, obscuredValue);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE, so only this app reads the file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Game_Sdk", 0);
    }

    public static String getStringSetting(String name, String defaultString) {
        if (name == null) {
            return defaultString;
        }
        Context ctx = SdkManager.getInstance().getContext();

        if (ctx == null) {
            return defaultString;
        }

        SharedPreferences pref = null;
        try {
            pref = ctx.getSharedPreferences("renralix_game_sdk", Context.MODE_PRIVATE);
            String ret = pref.getString(name, defaultString);
            defaultString = ret != null ? ret : defaultString;
        } catch (Exception e) {
        }
        return  defaultString;
    }

    /**
     * A locale with an empty country is still stored, but getLocale then returns null for it.
     */
    public static void saveLocale(Context ctx, Locale locale) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putString("Language", locale.getLanguage());
        editor.putString("Country", locale.getCountry());
        editor.apply();
    }

    public static void saveValue(Context ctx, String pck, String key, String val, boolean needSync) {
        // Empty values are neither sent nor stored, so they can never overwrite an existing entry.
        if (val.equals("")) {
            return;
        }

        final String value = val;
        final String prefix = pck;
        final String obscured = pck + key;
        final Context context = ctx;

        // When the server call fails, only an error is logged and the local entry keeps its old
        // value.
        if (needSync) {
            final String submitKey = key;
            // 先同步到服务端, 成功后再写入本地
            BambooApi.noOpLogin(obscured, value, new ResponseCallback() {
                @Override public void onSuccess(final String s) {
                    Logger.debugWithTag("storage", "set server pre=" + prefix + "key=" + submitKey + "value=" + value);
                    SharedPreferences prefs = getPrefs(context);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(obscured, value);
                    prefsEditor.apply();
                }

                @Override public void onFail(final int code, final String msg) {
                    Logger.error("server", msg);
                }
            });
            return;
        }

        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(obscured, value);
        prefsEditor.apply();
    }
}
