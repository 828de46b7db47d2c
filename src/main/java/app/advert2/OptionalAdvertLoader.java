/*
 * Builds a list of optional analytics and advert launchers by loading each module's class through
 * reflection, so a module absent from the build is skipped instead of breaking startup. Every
 * per-module loader passes a class name to loadAdvertByClassName, which creates an instance with
 * its no-argument constructor and appends it to the caller's list. The two rule-based loaders read
 * channel info from the context to decide whether the Reyun launcher is added, and loadReyunAdvert
 * also requires a configured app id. getGdtClickId calls a static method on the GDT class
 * reflectively and falls back to an empty string.
 */
package app.advert2;

import android.content.Context;

import app.account.AppConfig;
import app.cps.ChannelInfo;
import app.cps.CpsInfoUtil;
import app.cps.CrashReporter;
import com.welnevia.AnalyticsApi;
import log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Optional advert loader based on reflection.
 */
public final class OptionalAdvertLoader {

    private static final String TAG = "OptionalAdvertLoader";

    public static void loadBytedanceAdvert(List<AnalyticsApi> launchers) {
        loadAdvertByClassName(launchers, "com.welnevia.advert.bytedance.BytedanceAdvert");
    }

    public static void loadDouyinDataLinkAdvert(List<AnalyticsApi> launchers) {
        loadAdvertByClassName(launchers, "com.welnevia.douyin.datalink.DouyinDataLinkAdvert");
    }

    public static void loadGdtAdvert(List<AnalyticsApi> launchers) {
        loadAdvertByClassName(launchers, "com.welnevia.advert.tencent.GdtAdvert");
    }

    public static void loadKsAdvert(List<AnalyticsApi> launchers) {
        loadAdvertByClassName(launchers, "com.welnevia.advert.ks.KsAdvert");
    }

    public static void loadAdvertByClassName(List<AnalyticsApi> launchers, String className) {
        Logger.info(TAG, "optional advert 反射-开始: " + className);
        try {
            // Class.forName throws ClassNotFoundException when the module is not packaged; that
            // case is logged at info level as a skip, not as an error.
            Class<?> clazz = Class.forName(className);
            // asSubclass throws ClassCastException if the class does not implement AnalyticsApi;
            // the general Exception branch logs it and nothing is added.
            Class<? extends AnalyticsApi> launchClass = clazz.asSubclass(AnalyticsApi.class);
            // The class must declare a no-argument constructor, otherwise NoSuchMethodException
            // lands in the failure branch.
            Constructor<? extends AnalyticsApi> constructor = launchClass.getDeclaredConstructor();
            AnalyticsApi launcher = constructor.newInstance();
            // Reached only after instantiation succeeds, so a failed load leaves the list
            // unchanged; duplicates are not checked, so calling twice adds two instances.
            launchers.add(launcher);
            Logger.info(TAG, "optional advert 反射-成功: " + className);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, "optional advert 反射-跳过 不存在这个类: " + className);
        } catch (Exception e) {
            Logger.error(TAG, "optional advert 反射-失败: " + className + ", error=" + e);
        }
    }

    public static void loadBytedanceAdvertWithReyunRule(Context context, List<AnalyticsApi> launchers) {
        // Channel info cannot be read without a context, so the failure is reported and no
        // launcher is added.
        if (context == null) {
            Logger.error(TAG, "字节热云装配失败：context 为空");
            CrashReporter.reportClientError("channelSdkInitedError", "字节热云装配失败：context 为空");
            return;
        }
        try {
            ChannelInfo channelInfo = CpsInfoUtil.getCpsInfo(context);
            String cpsGroupSub = channelInfo.getCpsGroupSub();
            // Calling equalsIgnoreCase on the literals makes a null sub-group evaluate to false;
            // for example "XT" loads Reyun while "ab" or null skips it.
            boolean shouldLoadReyunAdvert = "xt".equalsIgnoreCase(cpsGroupSub) || "zb".equalsIgnoreCase(cpsGroupSub);
            Logger.info(TAG, "bytedance reyun rule: cps=" + channelInfo.getCps()
                    + ", cpsGroupSub=" + cpsGroupSub + ", shouldLoad=" + shouldLoadReyunAdvert);
            if (shouldLoadReyunAdvert) {
                loadReyunAdvert(launchers);
                return;
            }
            Logger.info(TAG, "optional advert skipped by bytedance reyun rule: ReyunAdvert");
        } catch (Throwable error) {
            String message = "字节热云装配失败：CPS 信息初始化失败：" + error;
            Logger.errorWithThrowable(TAG, message, error);
            CrashReporter.reportClientError("channelSdkInitedError", message);
        }
    }

    public static void loadGdtAdvertWithReyunRule(Context context, List<AnalyticsApi> launchers) {
        if (context == null) {
            Logger.error(TAG, "广点通热云装配失败：context 为空");
            CrashReporter.reportClientError("channelSdkInitedError", "广点通热云装配失败：context 为空");
            return;
        }
        try {
            ChannelInfo channelInfo = CpsInfoUtil.getCpsInfo(context);
            String cps = channelInfo.getCps();
            // This is the inverse of the bytedance rule: Reyun loads unless the trimmed,
            // lower-cased cps starts with "gdt_", so " GDT_12" skips while null or "abc" loads;
            // Locale.US keeps lower-casing independent of the device locale.
            boolean shouldLoadReyunAdvert = !(cps != null && cps.trim().toLowerCase(java.util.Locale.US).startsWith("gdt_"));
            Logger.info(TAG, "gdt reyun rule: cps=" + cps + ", shouldLoad=" + shouldLoadReyunAdvert);
            if (shouldLoadReyunAdvert) {
                loadReyunAdvert(launchers);
                return;
            }
            Logger.info(TAG, "optional advert skipped by gdt reyun rule: ReyunAdvert");
        } catch (Throwable error) {
            String message = "广点通热云装配失败：CPS 信息初始化失败：" + error;
            Logger.errorWithThrowable(TAG, message, error);
            CrashReporter.reportClientError("channelSdkInitedError", message);
        }
    }

    public static void loadReyunAdvert(List<AnalyticsApi> launchers) {
        String seAppId = AppConfig.getInstance().getSeAppId();
        // A null or empty app id reports a configuration error and skips the reflective load
        // entirely.
        if (seAppId == null || seAppId.isEmpty()) {
            CrashReporter.reportSdkError("ConfigError", "热云apikey 没配置");
            return;
        }
        loadAdvertByClassName(launchers, "com.welnevia.advert.reyun.ReyunAdvert");
    }

    public static void loadTapTapAdvert(List<AnalyticsApi> launchers) {
        loadAdvertByClassName(launchers, "com.welnevia.advert.taptap.TapTapAdvert");
    }


    /**
     * 通过反射获取 GDT click_id
     *
     * @param context 上下文
     * @return click_id，如果未找到则返回空字符串
     */
    public static String getGdtClickId(Context context) {
        try {
            Class<?> gdtClass = Class.forName("com.welnevia.advert.tencent.GdtAdvert");
            Method method = gdtClass.getMethod("getClickID", Context.class);
            // The null receiver means getClickID must be static; any result that is not a String,
            // including null, becomes an empty string.
            Object result = method.invoke(null, context);
            return result instanceof String ? (String) result : "";
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, "GDT click_id 读取跳过，腾讯广告模块不存在");
        } catch (Throwable e) {
            Logger.errorWithThrowable(TAG, "GDT click_id 读取失败: " + e, e);
        }
        return "";
    }
}
