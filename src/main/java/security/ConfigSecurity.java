/*
 * Holds the preparation step that runs before decryption; it only writes a debug log line.
 */
package security;

import android.content.Context;

import log.Logger;

/**
 * Set-up before {@link ConfigDecryptor} runs. This build has no key material for
 * assets/app_config.enc, so there is nothing to prepare.
 */
public final class ConfigSecurity {

    private ConfigSecurity() {}

    /**
     * context is not read, so a null context is accepted.
     */
    public static void prepare(Context context) {
        Logger.debugWithTag("ConfigSecurity", "no key material for app_config.enc in this build");
    }
}
