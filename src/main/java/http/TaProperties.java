/*
 * Static slot for a supplier of the analytics properties JSON: submit stores it, and get calls it
 * on every read and turns a missing builder or a null result into "".
 */
package http;

import java.util.function.Supplier;

/**
 * Holds the builder of the analytics (TA) properties JSON that requests carry as ta_properties.
 * The builder is registered once the analytics SDK exists and runs on each {@link #get()}, so the
 * value is always current.
 */
public final class TaProperties {

    /**
     * Volatile, so a builder submitted on one thread is seen by get on another.
     */
    private static volatile Supplier<String> builder;

    private TaProperties() {
    }

    /**
     * Registers the builder; a later call replaces the earlier one.
     */
    public static void submit(Supplier<String> propertiesBuilder) {
        builder = propertiesBuilder;
    }

    /**
     * The properties JSON string, or "" when no builder is registered or it gives null.
     */
    public static String get() {
        // Read once into a local, so a concurrent submit cannot swap the builder between the null
        // check and the call.
        Supplier<String> current = builder;
        if (current == null) {
            return "";
        }
        String value = current.get();
        return value == null ? "" : value;
    }
}
