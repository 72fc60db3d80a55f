package com.zenrelix.ascema.o365.jobrunner.cache;

import com.zenrelix.ascema.core.cache.IPrunableStore;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * The agent's cache of Office 365 items. Not yet written: the Office 365 connector issue completes it. Until then
 * it holds nothing.
 */
public class O365FileCache implements IPrunableStore {

    public O365FileCache() {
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
