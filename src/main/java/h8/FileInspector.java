/*
 * Static state for the share layer: one shared SocializeConfig instance and an app context read
 * once from SdkManager when the class is first loaded. If SdkManager has no context at that
 * moment, the field stays null until it is assigned. The class cannot be instantiated.
 */
package h8;

import android.app.Activity;
import android.content.Context;

import com.base.socializelib.config.SocializeConfig;

import app.account.SdkManager;

/**
 * Global holder of the socialize share layer (despite the name): its config, the app context and
 * the activity currently in front. Read by the share sheet and the share delegate.
 */
public final class FileInspector {
    /** The share layer's config; its platform keys come from the SDK's app config. */
    public static SocializeConfig socializeConfig = new SocializeConfig();

    /** The SDK's application context (the share pages open after the SDK is up). */
    public static Context appContext = SdkManager.getInstance().getContext();

    private FileInspector() {
    }

    /** The activity in front, as the SDK tracks it; null when none is. */
    public static Activity getCurrentActivity() {
        // Not cached: each call asks the module manager, so the answer follows activity changes.
        return SdkManager.getInstance().getModuleManager().getCurrentActivity();
    }
}
