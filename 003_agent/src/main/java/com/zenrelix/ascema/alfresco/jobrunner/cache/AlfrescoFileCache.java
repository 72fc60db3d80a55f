package com.zenrelix.ascema.alfresco.jobrunner.cache;

import com.zenrelix.ascema.core.cache.IPrunableStore;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * The agent's cache of Alfresco items. Not yet written: the Alfresco connector issue completes it. Until then
 * it holds nothing.
 */
public class AlfrescoFileCache implements IPrunableStore {

    public AlfrescoFileCache() {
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
