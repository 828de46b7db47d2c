/*
 * Answers the SDK pages' layout questions from two sources: the live screen orientation, and the
 * overseas flag in AppConfig. Before SdkManager holds a context, the configured orientation stands
 * in for the live one. Orientation alone decides the lm style, panel mode and which of two colour
 * ids is used; the region decides the background drawable. Colours are resolved from the SDK's
 * context on every call, so nothing is cached.
 */
package device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;

import app.account.AppConfig;
import app.account.DrawableIds;
import app.account.SdkManager;
import app.res2.ColorIds;

import com.welnevia.ColorResources;

import sdk.resources.ColorRes;

/**
 * Display mode of the SDK pages. Landscape pages use the "lm" layouts and styles and are shown as
 * a scaled panel (see dialogs.ViewScaleHelper); the region (domestic or overseas) picks the brand
 * background.
 */
public final class DeviceUtil {

    private DeviceUtil() {}

    /**
     * The current screen orientation of the app. Before the SDK has a context, the configured
     * orientation (is_landscape) is used.
     */
    public static boolean isLandscape() {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) {
            return AppConfig.getInstance().isLandscape();
        }
        // Read from the current configuration on each call, so the answer follows a rotation; any
        // orientation other than landscape, including undefined, counts as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Landscape ("lm") styles: same as {@link #isLandscape()}. */
    public static boolean isLmMode() {
        // Changing isLandscape changes isLmMode and isPanelMode as well, since both only forward
        // to it.
        return isLandscape();
    }

    /** Pages are shown as a scaled panel in landscape: same as {@link #isLandscape()}. */
    public static boolean isPanelMode() {
        return isLandscape();
    }

    /** False for overseas builds (is_over_sea in the config). */
    public static boolean isDomestic() {
        return !AppConfig.getInstance().isOverseas();
    }

    /**
     * Page background: the renralix one for domestic builds, the bamboo one for overseas builds.
     */
    public static int getBackgroundResource() {
        return isDomestic() ? DrawableIds.renralix_game_sdk_bg_two : DrawableIds.bamboo_bg_white;
    }

    /** Same as {@link #getBackgroundResource()}. */
    public static int getBackgroundRes() {
        return getBackgroundResource();
    }

    /** Colour of clickable text such as "get code"; black before the SDK has a context. */
    public static int getClickableTextColor() {
        // In landscape the lm green is used, otherwise the renralix blue; both go through
        // resolveColor.
        return resolveColor(isLmMode() ? ColorIds.selteto_green_d1f69c_lm : ColorIds.renralix_game_sdk_tv_blue);
    }

    /** Colour of agreement links; black before the SDK has a context. */
    public static int getProtocolTextColor() {
        return resolveColor(isLmMode() ? ColorResources.bamboo_green_text_lm
                : ColorRes.renralix_game_sdk_agreement_link_color);
    }

    /**
     * Resources.getColor(int) is deprecated in favour of the overload taking a Theme; this one
     * resolves the colour without any theme.
     */
    @SuppressWarnings("deprecation")
    private static int resolveColor(int colorId) {
        Context context = SdkManager.getInstance().getContext();
        if (context == null) {
            return Color.BLACK;
        }
        Resources resources = context.getResources();
        return resources.getColor(colorId);
    }
}
