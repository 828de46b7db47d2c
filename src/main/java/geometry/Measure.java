/*
 * Value type holding two floats. Instances can only be made inside this package, and plus returns
 * a new instance rather than changing either operand.
 */
package geometry;

/**
 * An immutable pair of float components, width (x) and height (y). Made by {@link PointFactory}.
 */
public final class Measure {

    private final float width;
    private final float height;

    Measure(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /** Component-wise sum; usable as {@code a + b} from Kotlin. */
    public Measure plus(Measure other) {
        // (1, 2) plus (3, 4) gives (4, 6).
        return new Measure(width + other.width, height + other.height);
    }
}
