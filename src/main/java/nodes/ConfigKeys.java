/*
 * Holds the shared ConfigKey instances that layout code and node builders must both use, because
 * entries are found by key identity rather than by name. A fresh ConfigKey with the same name
 * would miss every entry stored under these keys.
 */
package nodes;

import kotlin.Unit;

/**
 * The keys that LoginLayoutRules reads from a node's flags.
 */
public final class ConfigKeys {

    /** The node's own grid size (width = first count, height = second count). */
    public static final ConfigKey<SizeInfo> sizeKey = new ConfigKey<>("size");

    /** Marks a node whose enabled children are spread out as a grid; only its presence counts. */
    public static final ConfigKey<Unit> spreadKey = new ConfigKey<>("spread");

    /** The node's own place (offset) in its parent's grid. */
    public static final ConfigKey<AccountState> offsetKey = new ConfigKey<>("offset");

    /** Present on a child that takes part in the spread; its value is the centred flag. */
    public static final ConfigKey<Boolean> enabledKey = new ConfigKey<>("enabled");

    private ConfigKeys() {
    }
}
