/*
 * The name serves only toString; two keys built with the same name still find different entries in
 * a NodeConfig.
 */
package nodes;

/**
 * Key of one entry in a {@link NodeConfig}; T is the type of the entry's value. Keys compare by
 * identity.
 */
public final class ConfigKey<T> {

    private final String name;

    public ConfigKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
