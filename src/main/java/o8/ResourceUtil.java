/*
 * Resolves resource names to ids of one kind (layout, id, string or drawable) in the running app's
 * package. Every public method, the alias ones included, ends in one private helper that calls
 * Resources.getIdentifier.
 */
package o8;

import android.content.Context;

/**
 * Looks up the app's resource ids by name (0 when there is none), for the social pages whose
 * resources are found at run time rather than through R.
 */
public class ResourceUtil {

    private static int getIdentifier(Context context, String name, String type) {
        // The lookup is scoped to the app's own package name, so resources merged into the app
        // from its libraries are found, but not those of other apps.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    /** Same as {@link #getLayoutId}. */
    public static int getLayout(Context context, String name) {
        return getLayoutId(context, name);
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    /** Same as {@link #getStringId}. */
    public static int getStringIdentifier(Context context, String name) {
        return getStringId(context, name);
    }

    /** Same as {@link #getStringId}. */
    public static int getResourceId(Context context, String name) {
        // Despite its general name, this searches string resources only, so a layout or drawable
        // name returns 0.
        return getStringId(context, name);
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }
}
