/*
 * Memoizes a default value from a Kotlin function that takes no arguments.
 */
package values;

import kotlin.jvm.functions.Function0;

/**
 * Holds a value whose default is computed by a factory on first read. Made by
 * {@link ValueHolders#withDefault}.
 */
public final class ValueHolder<T> {

    private final Function0<? extends T> defaultFactory;
    /**
     * A flag is used rather than a null check, so a factory that returns null still runs only
     * once.
     */
    private boolean computed;
    private T defaultValue;

    ValueHolder(Function0<? extends T> defaultFactory) {
        this.defaultFactory = defaultFactory;
    }

    /** The default value; the factory runs once, on the first call. */
    public synchronized T getDefaultValue() {
        if (!computed) {
            // If the factory throws, computed stays false and the next call runs it again.
            defaultValue = defaultFactory.invoke();
            computed = true;
        }
        return defaultValue;
    }
}
