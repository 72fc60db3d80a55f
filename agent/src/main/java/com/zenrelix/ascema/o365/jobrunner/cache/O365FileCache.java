package com.zenrelix.ascema.o365.jobrunner.cache;

import com.zenrelix.ascema.persist.CloudFileCache;

/**
 * The agent's cache of Microsoft 365 items it has parsed (drive files and mail attachments).
 */
public class O365FileCache extends CloudFileCache {

    public O365FileCache() {
        // The name under which CloudFileCache keeps this cache, passed up as it stands.
        super("o365ccachecron");
    }
}
