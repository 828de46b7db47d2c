/*
 * Stores four edge coordinates and derives the centre point from them as a Measure.
 */
package geometry;

/**
 * A node's rectangle (left, top, right, bottom).
 */
public final class Bounds {

    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public Bounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The centre point of the rectangle. */
    public Measure packed() {
        // Averages each pair of opposite edges: left 0, right 100, top 20, bottom 60 gives (50,
        // 40).
        return new Measure((left + right) / 2f, (top + bottom) / 2f);
    }
}
