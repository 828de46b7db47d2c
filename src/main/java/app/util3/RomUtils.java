/*
 * Detects the device's ROM family and version once and caches them in two static fields. isRom
 * reads vendor system properties in a fixed order by reflection on android.os.SystemProperties,
 * keeping the first non-empty value as the version together with a matching name, and falls back
 * to RomInfoProvider. getRomVersion starts that detection on first use.
 */
package app.util3;

import android.text.TextUtils;

import java.lang.reflect.Method;

public abstract class RomUtils {
    /**
     * romName null means detection has not run yet; after isRom it stays null only if the provider
     * returned null, and the next call then detects again.
     */
    private static String romName = null, romVersion = null;


    public static String getRomVersion() {
        if (romVersion == null) {
            // Passing an empty name runs detection only to fill romVersion; the boolean result is
            // ignored.
            isRom("");
        }
        // If every property was empty, the provider is asked, and an empty version is asked for
        // again on each call.
        if (TextUtils.isEmpty(romVersion)) {
            romVersion = RomInfoProvider.getInstance().getRomVersion();
        }
        return romVersion;
    }

    /**
     * 判断手机rom是什么品牌
     */
    public static boolean isRom(String rom) {
        // 如果rom已经被赋值
        if (RomUtils.romName != null) {
            // Cached path: no properties are read again.
            return RomUtils.romName.equals(rom);
        }
        // 赋值romVersion
        romVersion = RomUtils.getSystemProperty("ro.miui.ui.version.name");
        // Each step overwrites romVersion, so after the chain it holds the first non-empty
        // property, or the provider's value in the last branch.
        if (!TextUtils.isEmpty(romVersion)) {
            RomUtils.romName = "MIUI";
        } else {
            romVersion = RomUtils.getSystemProperty("ro.build.version.emui");
            if (!TextUtils.isEmpty(romVersion)) {
                RomUtils.romName = "EMUI";
            } else {
                romVersion = RomUtils.getSystemProperty("ro.build.version.opporom");
                if (!TextUtils.isEmpty(romVersion)) {
                    RomUtils.romName = "OPPO";
                } else {
                    romVersion = RomUtils.getSystemProperty("ro.vivo.os.version");
                    if (!TextUtils.isEmpty(romVersion)) {
                        RomUtils.romName = "VIVO";
                    } else {
                        romVersion = RomUtils.getSystemProperty("ro.smartisan.version");
                        if (!TextUtils.isEmpty(romVersion)) {
                            RomUtils.romName = "SMARTISAN";
                        } else {
                            romVersion = RomInfoProvider.getInstance().getRomVersion();
                            // Upper-casing first makes the contains check ignore the case of the
                            // provider's version text.
                            if (romVersion != null && romVersion.toUpperCase().contains("FLYME")) {
                                RomUtils.romName = "FLYME";
                            } else {
                                RomUtils.romName = RomInfoProvider.getInstance().getRomName();
                            }
                        }
                    }
                }
            }
        }
        if (RomUtils.romName == null) {
            return false;
        }
        return RomUtils.romName.equals(rom);
    }

    /**
     * 获取SystemProperties内容
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class, String.class);
            // The empty default passed to get makes a missing property read as empty, while a
            // reflection failure leaves value null; callers use TextUtils.isEmpty to treat both
            // alike.
            value = (String) method.invoke(null, key, "");
        } catch (Throwable e) {
            // 读取失败时返回null
        }
        return value;
    }

}
