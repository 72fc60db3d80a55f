package com.zenrelix.ascema.core.cache;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A store whose rows carry the time they were written, so the oldest can be dropped when the
 * agent's caches grow too large.
 */
public interface IPrunableStore {

    /**
     * The time of the oldest row, or empty when the store is empty.
     */
    Optional<LocalDateTime> getMinTimestamp();

    /**
     * @return the number of rows deleted
     */
    int deleteRowsOlderThan(LocalDateTime time);

    /**
     * Gives the space of deleted rows back to the disk.
     */
    void vacuum();
}
