package app.work;

/**
 * Deletes WorkProgress rows, by work spec id or all at once.
 */
public interface WorkProgressRepository {
    /**
     * Deletes the progress row of the given work spec.
     */
    void deleteByWorkSpecId(String workSpecId);

    /**
     * Deletes every progress row.
     */
    void deleteAll();
}
