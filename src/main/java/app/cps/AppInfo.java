/*
 * Reads this app's own package record through the PackageManager of the context held by
 * SdkManager, or of a context passed in, to give the version name, version code, package name and
 * manifest meta-data values. Each lookup catches its failure, logs it through Logger.logUnhandled
 * and returns a fallback value (an empty string, 0 or the given default) instead of throwing.
 * getVersionName asks getPackageName for the name, so both need SdkManager to hold a context
 * first.
 */
package app.cps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.account.SdkManager;
import log.Logger;

/**
 * 应用基础信息工具类
 * 功能：提供应用包相关的核心信息获取方法（版本、包名、元数据等）
 */
public class AppInfo {

    public static String getVersionName() {
        PackageManager packageManager = SdkManager.getInstance().getContext().getPackageManager();
        try {
            // The package name is taken from getPackageName rather than from the context directly,
            // so it goes through that method's empty-string fallback.
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = info.versionName;
            if (versionName == null || versionName.length() < 1)
                versionName = "";
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logUnhandled(e);
        }
        return "";
    }

    public static int getVersionCode() {
        Context context = SdkManager.getInstance().getContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            // 第二个参数0：仅获取基础版本信息
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Any exception, not only NameNotFoundException, is mapped to 0 here.
            return packageInfo.versionCode;
        } catch (Exception e) {
            Logger.logUnhandled(e);
            return 0;
        }
    }

    public static int getMetaDataInt(Context context, String key, int defaultn) {
        int rep = defaultn;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key or a non-int value, and the check below
            // turns that and any negative into the default; e.g. a stored 0 with default 5 returns
            // 5, so 0 can never be read back.
            rep = appInfo.metaData != null ? appInfo.metaData.getInt(key) : defaultn;
            if (rep < 1)
                rep = defaultn;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logUnhandled(e);
        }
        return rep;
    }

    public static String getMetaDataString(Context context, String key) {
        String rep = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle the result stays empty; with a bundle, an absent key yields
            // whatever Bundle.getString returns for it, which is null, so callers can see null.
            if (appInfo.metaData != null)
                rep = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logUnhandled(e);
        }
        return rep;
    }

    public static String getPackageName() {
        String packageName = "";
        try {
            SdkManager app = SdkManager.getInstance();
            Context context = app.getContext();
            // A null name becomes empty, and any failure, including SdkManager having no context
            // yet, leaves the empty string.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
            if (packageName == null) packageName = "";
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        return packageName;
    }
}
