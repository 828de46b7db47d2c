/*
 * The only public way to make a ValueHolder, whose constructor is package-private; the factory
 * does not run until the first read.
 */
package values;

import kotlin.jvm.functions.Function0;

/**
 * Creates {@link ValueHolder}s.
 */
public final class ValueHolders {

    private ValueHolders() {
    }

    /** A holder whose default comes from defaultFactory. */
    public static <T> ValueHolder<T> withDefault(Function0<? extends T> defaultFactory) {
        return new ValueHolder<>(defaultFactory);
    }
}
