/*
 * Stand-in for a helper of the carrier one-key login SDK (its rapid-auth internals, package
 * app.util3 in this project), a vendor AAR that is not served by any Maven repository. Written
 * from the calls in app.util3 only.
 */
package app.util3;

import android.os.Build;

import java.util.Locale;

/**
 * Fallback ROM facts for RomUtils when no vendor system property names the ROM: the build's
 * display id as version and the manufacturer as name.
 */
public final class RomInfoProvider {
    private static final RomInfoProvider INSTANCE = new RomInfoProvider();

    private RomInfoProvider() {
    }

    public static RomInfoProvider getInstance() {
        return INSTANCE;
    }

    public String getRomVersion() {
        return Build.DISPLAY;
    }

    public String getRomName() {
        return Build.MANUFACTURER == null ? null : Build.MANUFACTURER.toUpperCase(Locale.ROOT);
    }
}
