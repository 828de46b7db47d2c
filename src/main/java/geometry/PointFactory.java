/*
 * Public entry point for building Measure values outside the geometry package.
 */
package geometry;

/**
 * Creates {@link Measure} values.
 */
public final class PointFactory {

    private PointFactory() {
    }

    public static Measure create(float width, float height) {
        return new Measure(width, height);
    }
}
