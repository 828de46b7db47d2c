package app.eventstore;

public abstract class BackoffPolicy {
    public int attempt;
    public boolean reset;
    public long accumulatedDelay;

    /**
     * The name of this policy
     */
    public abstract String getName();

    /**
     * Base interval for the policy.
     */
    public abstract long getBaseInterval();

    /**
     * Get all intervals of interest to this policy.
     * They are picked by the attempt count, cycling through the array.
     */
    public abstract long[] getIntervals();

    public boolean supportsBatch() {
        return false;
    }

    public abstract boolean isAcceptable(String response);

    /**
     * Return the next delay in ms to use for scheduling.
     * After a reset the delay is zero.
     */
    public final long nextDelay() {
        // Example with intervals {1000, 2000, 4000}: attempt 0 gives the base interval, attempt 4
        // gives intervals[1] = 2000, and attempt 3 wraps to intervals[0]. accumulatedDelay is
        // always added, and attempt is never changed here. An empty array throws
        // ArithmeticException once attempt > 0.
        long delay = getBaseInterval();
        // A reset yields 0 exactly once and clears the accumulated delay.
        if (reset) {
            delay = 0;
            accumulatedDelay = 0;
            reset = false;
        } else if (attempt > 0) {
            long[] intervals = getIntervals();
            delay = intervals[(attempt % intervals.length)];
        }
        return accumulatedDelay + delay;
    }
}
