package app.storage;

import java.io.File;

/**
 * 配置读取工具类
 * 读取系统配置信息
 */
public final class ConfigReader {

    /**
     * 读取系统配置
     * @param sysConfig 配置键名
     * @return 配置值 若读取失败或为空则从 .SystemConfig 路径下读取
     */
    public static String readConfig(String sysConfig) {
        String value = "";
        try {
            value = com.alipay.sdk.m.g0.f.a(sysConfig);
        } catch (Throwable e) {
            // fall back to the .SystemConfig path below
        }
        // An empty result and an exception from SettingsStore both fall back to the SdkConfig
        // entry at .SystemConfig/<key>.
        return com.alipay.sdk.m.d0.a.a(value) ? com.alipay.sdk.m.g0.c.a(".SystemConfig" + File.separator + sysConfig) : value;
    }
}
