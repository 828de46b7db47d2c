package app.ids;

/**
 * Holds a single resource id constant; the private constructor prevents instances.
 */
public final class LifecycleIds {
    private LifecycleIds() {
        // No-Op. Exists to avoid external construction.
    }

    public static final int view_tree_view_model_store_owner = 2131297139;
}
