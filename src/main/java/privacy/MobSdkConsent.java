/*
 * Persists the push vendor consent flag as a boolean in its own private preferences file. The
 * application context is used, so an activity is never held, and apply updates the in-memory value
 * at once while writing to disk in the background.
 */
package privacy;

import android.content.Context;

/**
 * Keeps the user's privacy consent given to the push vendor SDK.
 */
public final class MobSdkConsent {

    private static final String PREFS_NAME = "bamboo_sdk_mob_consent";
    private static final String KEY_GRANTED = "policy_granted";

    private MobSdkConsent() {
    }

    /** Stores whether the consent was granted. */
    public static void updateConsent(Context context, boolean granted) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_GRANTED, granted)
                .apply();
    }
}
