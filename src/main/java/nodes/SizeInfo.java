/*
 * Immutable width-by-height pair stored under ConfigKeys.sizeKey; values are kept as passed,
 * including negative ones that mark an unknown size.
 */
package nodes;

/**
 * A grid size; a negative component means the size is not known (out of range).
 */
public final class SizeInfo {

    private final int width;
    private final int height;

    public SizeInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
