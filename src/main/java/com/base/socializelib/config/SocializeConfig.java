/*
 * Each SocializeConfig creates one PlatformConfig and one ImageDownloader with the instance, and
 * its getters return those same objects every time. PlatformConfig keeps no keys of its own: each
 * lookup reads the current AppConfig singleton and builds a fresh one-entry map, so a changed app
 * config shows on the next call.
 */
package com.base.socializelib.config;

import com.base.socializelib.download.IImageDownloader;
import com.base.socializelib.download.ImageDownloader;

import java.util.HashMap;
import java.util.Map;

import app.account.AppConfig;

/**
 * Settings of the socialize share layer. The platforms' keys come from the SDK's app config
 * (app_config.json).
 */
public class SocializeConfig {
    private final PlatformConfig platformConfig = new PlatformConfig();
    private final IImageDownloader imageDownloader = new ImageDownloader();

    public PlatformConfig getPlatformConfig() {
        return platformConfig;
    }

    /** Downloads the share sheet's platform icons. */
    public IImageDownloader getImageDownloader() {
        return imageDownloader;
    }

    /** The developer keys of each platform. */
    public static class PlatformConfig {
        /**
         * The keys of platform ("SINA": app_key; "WEIXIN" and "WEIXIN_CIRCL": app_id), or null for a
         * platform without configured keys.
         */
        public Map<String, String> getPlatformDevInfo(String platform) {
            AppConfig config = AppConfig.getInstance();
            String key;
            String value;
            // Platform names are matched exactly and case-sensitively; an unknown name or null
            // falls to the last branch and returns null.
            if ("SINA".equals(platform)) {
                key = "app_key";
                value = config.getWeiboAppKey();
            } else if ("WEIXIN".equals(platform) || "WEIXIN_CIRCL".equals(platform)) {
                key = "app_id";
                value = config.wxAppId;
            } else {
                return null;
            }
            // A blank value counts as unconfigured; any other value is trimmed, so " abc " for
            // "WEIXIN" gives {app_id=abc}.
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            Map<String, String> info = new HashMap<>();
            info.put(key, value.trim());
            return info;
        }
    }
}
