/*
 * Immutable ordering stamp for a node; the class only stores the number and leaves comparing
 * stamps to its readers.
 */
package nodes;

/**
 * Where a node was placed among its siblings; a smaller timeSyncSecond was placed earlier.
 */
public final class NodeAccount {

    private final int timeSyncSecond;

    public NodeAccount(int timeSyncSecond) {
        this.timeSyncSecond = timeSyncSecond;
    }

    public int timeSyncSecond() {
        return timeSyncSecond;
    }
}
