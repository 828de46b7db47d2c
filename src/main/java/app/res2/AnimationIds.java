/*
 * Holds two animation resource ids as int constants, each copied from the same-named field of R.
 */
package app.res2;

/**
 * Animation resource ids.
 */
public final class AnimationIds {
    public static final int renralix_webview_slide_in_right = R.anim.renralix_webview_slide_in_right;
    public static final int renralix_webview_slide_out_right = R.anim.renralix_webview_slide_out_right;

    private AnimationIds() {
    }
}
