/*
 * Two immutable value types carry layout results to a sink: SingleResult for a node's own grid
 * size and PairResult for its place in the parent's grid. Both are built only through their static
 * of factories, because the constructors are private. Each exposes its fields through accessors of
 * the same names, and the sink receives them through emit and emitPair.
 */
package results;

/**
 * Receives the layout results worked out by LoginLayoutRules for one node.
 */
public interface ResultSink {

    /** The node's own grid size. */
    void emit(SingleResult result);

    /** The node's place in its parent's grid. */
    void emitPair(PairResult result);

    /**
     * A grid size: width and height counts, whether cells fill the space, and gravity.
     */
    final class SingleResult {

        /**
         * Stored as given; nothing here bounds width or height, so zero or negative counts reach
         * the sink unchanged.
         */
        private final int width;
        private final int height;
        private final boolean fillSpace;
        private final int gravity;

        private SingleResult(int width, int height, boolean fillSpace, int gravity) {
            this.width = width;
            this.height = height;
            this.fillSpace = fillSpace;
            this.gravity = gravity;
        }

        /**
         * The only way to build one, since the constructor is private; it adds nothing beyond the
         * constructor.
         */
        public static SingleResult of(int width, int height, boolean fillSpace, int gravity) {
            return new SingleResult(width, height, fillSpace, gravity);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public boolean fillSpace() {
            return fillSpace;
        }

        public int gravity() {
            return gravity;
        }
    }

    /**
     * A place in a grid: first index and span, second index and span, whether it fills the space,
     * and whether it is centred.
     */
    final class PairResult {

        private final int firstWidth;
        private final int secondWidth;
        private final int firstHeight;
        private final int secondHeight;
        private final boolean fillSpace;
        private final boolean centered;

        private PairResult(int firstWidth, int secondWidth, int firstHeight, int secondHeight,
                           boolean fillSpace, boolean centered) {
            this.firstWidth = firstWidth;
            this.secondWidth = secondWidth;
            this.firstHeight = firstHeight;
            this.secondHeight = secondHeight;
            this.fillSpace = fillSpace;
            this.centered = centered;
        }

        /**
         * The four ints come in the order both widths, then both heights, not width and height per
         * axis; callers must match it, since a swapped argument still compiles.
         */
        public static PairResult of(int firstWidth, int secondWidth, int firstHeight, int secondHeight,
                                    boolean fillSpace, boolean centered) {
            return new PairResult(firstWidth, secondWidth, firstHeight, secondHeight, fillSpace, centered);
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

        public boolean fillSpace() {
            return fillSpace;
        }

        public boolean centered() {
            return centered;
        }
    }
}
