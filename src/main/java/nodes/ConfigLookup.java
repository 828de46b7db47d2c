/*
 * Reads one flag by passing NodeConfig.get a default that yields null, so an absent entry and one
 * stored as null look the same.
 */
package nodes;

/**
 * Reads one entry of a node's flags.
 */
public final class ConfigLookup {

    private ConfigLookup() {
    }

    /** The value under key, or null when the flags have no such entry. */
    public static <T> T find(NodeConfig flags, ConfigKey<T> key) {
        return flags.get(key, () -> null);
    }
}
