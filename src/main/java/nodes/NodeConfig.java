/*
 * Immutable map of flags keyed by ConfigKey identity; the constructor copies the given map, so
 * later changes to the caller's map do not reach the node.
 */
package nodes;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * The flags of a {@link TreeNode}: values by {@link ConfigKey}. Fixed at construction.
 */
public final class NodeConfig {

    private final Map<ConfigKey<?>, Object> entries;

    public NodeConfig(Map<ConfigKey<?>, ?> entries) {
        this.entries = new HashMap<>(entries);
    }

    public boolean contains(ConfigKey<?> key) {
        return entries.containsKey(key);
    }

    /** The value under key, or defaultValue's result when there is no entry. */
    @SuppressWarnings("unchecked")
    public <T> T get(ConfigKey<T> key, Function0<? extends T> defaultValue) {
        // Checks containsKey rather than testing for a null result, so an entry stored as null
        // comes back as null instead of the default.
        if (!entries.containsKey(key)) {
            return defaultValue.invoke();
        }
        return (T) entries.get(key);
    }
}
