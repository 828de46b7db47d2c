/*
 * Gives the decryption step for the encrypted app config a fixed outcome: a
 * GeneralSecurityException on every call.
 */
package security;

import android.content.Context;

import java.security.GeneralSecurityException;

/**
 * Decrypts assets/app_config.enc. The key for that file is not part of this source tree, so every
 * call fails with GeneralSecurityException. AppConfig.init catches it, logs "app_config.enc
 * decrypt failed" and keeps its defaults; an app that needs its settings ships app_config.json
 * (and no app_config.enc) instead.
 */
public final class ConfigDecryptor {

    private ConfigDecryptor() {}

    /**
     * Neither argument is read, so null or empty data reaches the same throw.
     */
    public static String decrypt(byte[] data, Context context) throws GeneralSecurityException {
        throw new GeneralSecurityException("no key available to decrypt app_config.enc");
    }
}
