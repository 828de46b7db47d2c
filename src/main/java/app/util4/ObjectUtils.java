/*
 * Null-tolerant object helpers. Equality and hashing delegate to java.util.Objects, the
 * requireNonNull variants return their argument or throw NullPointerException, and
 * toStringOrDefault substitutes a default for null.
 */
package app.util4;

import java.util.Objects;

public class ObjectUtils {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Hashes the array of values, so hash() with no arguments gives 1.
     */
    public static int hash(Object... values) {
        return Objects.hash(values);
    }

    public static <T> T requireNonNull(T obj) {
        if (obj != null) {
            return obj;
        }
        throw new NullPointerException();
    }

    public static <T> T requireNonNullWithMessage(T obj, String message) {
        if (obj != null) {
            return obj;
        }
        throw new NullPointerException(message);
    }

    public static String toStringOrDefault(Object obj, String defaultValue) {
        return obj != null ? obj.toString() : defaultValue;
    }
}
