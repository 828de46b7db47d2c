/*
 * Immutable holder of a node's grid placement, stored under ConfigKeys.offsetKey in the node's
 * flags. The constructor takes the values in the order width index, width span, height index,
 * height span, and checks none of them, so negative or oversized values pass through unchanged.
 */
package nodes;

/**
 * A node's place in its parent's grid: first index and span along the width, second index and
 * span along the height.
 */
public final class AccountState {

    private final int firstWidth;
    private final int secondWidth;
    private final int firstHeight;
    private final int secondHeight;

    public AccountState(int firstWidth, int secondWidth, int firstHeight, int secondHeight) {
        this.firstWidth = firstWidth;
        this.secondWidth = secondWidth;
        this.firstHeight = firstHeight;
        this.secondHeight = secondHeight;
    }

    public int firstWidth() {
        return firstWidth;
    }

    public int secondWidth() {
        return secondWidth;
    }

    public int firstHeight() {
        return firstHeight;
    }

    public int secondHeight() {
        return secondHeight;
    }
}
