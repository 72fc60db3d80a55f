package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.cache.IPrunableStore;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * The agent's cache of Google Workspace items. Not yet written: the Google Workspace connector issue completes it. Until then
 * it holds nothing.
 */
public class GoogleMailCache implements IPrunableStore {

    public GoogleMailCache(String tableName) {
    }

    @Override
    public Optional<LocalDateTime> getMinTimestamp() {
        return Optional.empty();
    }

    @Override
    public int deleteRowsOlderThan(LocalDateTime time) {
        return 0;
    }

    @Override
    public void vacuum() {
    }

    public void clearForTesting() {
    }
}
