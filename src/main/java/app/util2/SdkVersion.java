package app.util2;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Version of this SDK, as sent in the sdk_version request parameter and logged at init.
 */
public final class SdkVersion {

    /** Also written as a literal in SdkManager's init log and BambooApi's erase request. */
    private static final String VERSION = "1.0.151";

    private SdkVersion() {}

    public static String getVersion() {
        return VERSION;
    }

    /** Same as {@link #getVersion()}. */
    public static String get() {
        return VERSION;
    }

    /**
     * Module name to version for the analytics event sdk_module_versions. This build is one module,
     * "core".
     */
    public static Map<String, String> getModuleVersions(Context context) {
        Map<String, String> versions = new LinkedHashMap<>();
        versions.put("core", VERSION);
        return versions;
    }
}
