/*
 * Reports the screen cutout insets of an Activity's window to a NotchCallback, as hasNotch plus
 * top, bottom, left and right values. On API 28 and above it reads the platform DisplayCutout once
 * the decor view runs posted work. Below that it picks a manufacturer-specific probe by
 * Build.MANUFACTURER, using reflection or a package feature flag, and unmatched makers get no
 * notch. The reflective probes report onError with the exception message when lookup or invocation
 * throws.
 */
package app.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;

import java.lang.reflect.Method;

import log.Logger;

/**
 * 屏幕刘海适配工具类
 * 处理不同设备的刘海屏适配
 * 支持全面屏和异形屏设备
 */
public class NotchHelper {

    public static void applyNotchInsets(final Context cx, final NotchCallback call) {

        // The context must be an Activity; any other Context fails this cast before any probe
        // runs.
        final Activity act = (Activity)cx;

        if (Build.VERSION.SDK_INT >= 28) {
            applyDisplayCutout(cx, call);
            return;
        }

        // Upper-casing lets mixed-case maker strings match the upper-case literals, and contains
        // also accepts names that only include them.
        String manufacturer = Build.MANUFACTURER.toUpperCase();

        if (manufacturer.contains("HUAWEI")) {
            applyHuaweiNotch(cx, call);
        } else if (manufacturer.contains("XIAOMI")) {
            applyXiaomiNotch(cx, call);
        } else if (manufacturer.contains("OPPO")) {
            applyOppoNotch(cx, call);
        } else if (manufacturer.contains("VIVO")) {
            applyVivoNotch(cx, call);
        } else {
            call.onInsets(false, 0, 0, 0, 0);
        }
    }

    /**
     * Only a top inset is reported: a fixed 80 when the package manager advertises the feature
     * flag, otherwise 0.
     */
    private static void applyOppoNotch(Context cx, NotchCallback call) {
        Activity act = (Activity)cx;
        PackageManager pck = cx.getPackageManager();
        boolean has = pck.hasSystemFeature("com.oppo.feature.screen.heteromorphism");

        int height = has ? 80 : 0;

        call.onInsets(has, height,0, 0, 0);
    }

    private static void applyVivoNotch(Context cx, NotchCallback call) {
        try {
            Activity act = (Activity)cx;
            // On devices without this class, loadClass throws and the catch reports onError
            // instead of onInsets.
            Class<?> cls = cx.getClassLoader().loadClass("android.util.FtFeature");
            Method set = cls.getMethod("isFeatureSupport", int.class);
            boolean has = (boolean) set.invoke(cls, 0x00000020);
            // A supported feature gets a fixed top inset of 32; otherwise the top is 0.
            int height = !has ? 0 : 32;

            call.onInsets(has, height,0, 0, 0);
        } catch (Exception ex) {
            Logger.error("Notch", ex.toString());
            call.onError(ex.getMessage(), "");
        }
    }

    private static void applyHuaweiNotch(Context cx, NotchCallback call) {
        try {
            ClassLoader cl = cx.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method set = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The lookup and invocation are reflective, and the class object is passed as the
            // receiver; Method.invoke ignores the receiver for static methods.
            boolean has = (boolean) set.invoke(HwNotchSizeUtil);

            if (has) {
                set = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] ret = (int[]) set.invoke(HwNotchSizeUtil);
                // 30 stays as the top inset when the returned array is null or not exactly two
                // elements long; otherwise the second element is used.
                int height = 30;

                if (ret != null && ret.length == 2) {
                    height = ret[1];
                }
                call.onInsets(has, height,0, 0, 0);
            }
            else {
                call.onInsets(has, 0, 0, 0, 0);
            }
        } catch (Exception ex) {
            Logger.error("Notch", ex.toString());
            call.onError(ex.getMessage(), "");
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static void applyDisplayCutout(Context cx, NotchCallback call) {
        Activity act = (Activity)cx;
        final View decorView = act.getWindow().getDecorView();
        // Posting delays the read until the decor view runs queued work, because
        // getRootWindowInsets returns null for a view that is not yet attached.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                DisplayCutout cutout = decorView.getRootWindowInsets().getDisplayCutout();

                String brand = Build.BRAND;
                String model = Build.MODEL;

                // For this one brand and model pair, fixed top and bottom insets of 80 are
                // reported, whatever the cutout says.
                if (brand.equals("Xiaomi") && model.equals("MIX 3")) {
                    call.onInsets(true, 80, 80, 0, 0);
                }
                else if (cutout != null) {
                    // 适配 Android 9.0 的刘海屏
                    call.onInsets(true, cutout.getSafeInsetTop(), cutout.getSafeInsetBottom(),
                            cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
                } else {
                    call.onInsets(false, 0, 0, 0, 0);
                }
            }
        });
    }

    private static void applyXiaomiNotch(Context cx, NotchCallback call) {
        try {
            Class<?> cls = cx.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            int height = 0;
            // The property must equal "1" exactly. A null from the reflective get throws here and
            // ends in onError.
            boolean has = ((String) get.invoke(cls, "ro.miui.notch")).compareTo("1") == 0;

            if (has) {
                String name = "notch_height";
                String type = "dimen";
                String pck = "android";
                // getIdentifier returns 0 when the resource is absent, which selects the fallback
                // height of 30.
                int res = cx.getResources().getIdentifier(name, type, pck);
                height = (res > 0) ? cx.getResources().getDimensionPixelSize(res) : 30;

                call.onInsets(has, height, 0, 0, 0);
            } else {
                call.onInsets(has, 0,0, 0, 0);
            }
        } catch (Exception ex) {
            Logger.error("Notch", ex.toString());
            call.onError(ex.getMessage(), "");
        }
    }

    /**
     * The insets arrive in the order top, bottom, left, right. onError receives the exception
     * message first and, from every caller here, an empty second string.
     */
    public interface NotchCallback {
        void onInsets(boolean hasNotch, int top, int bottom, int left, int right);
        void onError(String ex, String msg);
    }
}
