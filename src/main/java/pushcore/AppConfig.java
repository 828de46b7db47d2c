/*
 * Chooses the push app key: the push config's own key first, then the app-wide config's key, so a
 * blank config entry falls back rather than passing an empty key on.
 */
package pushcore;

import push.FileInspector;

/**
 * Push settings read for the push vendor SDK.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /**
     * The trimmed app key of the push config, or the push app key of the app config when the
     * config has none; "" when neither is set.
     */
    public static String appKey(FileInspector config) {
        // trim runs before the emptiness check, so a key of only spaces counts as unset and falls
        // through.
        String key = config.getAppKey().trim();
        if (!key.isEmpty()) {
            return key;
        }
        // Written fully qualified because this class has the same simple name, AppConfig.
        String fallback = app.account.AppConfig.getInstance().getPushMobAppKey();
        return fallback == null ? "" : fallback.trim();
    }
}
