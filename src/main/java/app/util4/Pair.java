/*
 * Holds two values in final fields, with equality and hash depending only on those two fields, so
 * pairs work as map keys.
 */
package app.util4;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A a, B b) {
        return new Pair<>(a, b);
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any Pair whatever its type arguments; a null o fails instanceof and returns
        // false.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return ObjectUtils.equals(p.first, this.first) && ObjectUtils.equals(p.second, this.second);
    }

    @Override
    public int hashCode() {
        // XORs the field hashes, counting a null half as 0, so swapped pairs hash alike and equal
        // halves give 0; e.g. Pair.of("x","x") hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
