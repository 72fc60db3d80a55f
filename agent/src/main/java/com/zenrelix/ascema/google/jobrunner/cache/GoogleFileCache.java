package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.persist.CloudFileCache;

/**
 * The agent's cache of the Google Drive files it has parsed.
 */
public class GoogleFileCache extends CloudFileCache {

    public GoogleFileCache() {
        // The default table; subclasses pass their own.
        this("googleccachecron");
    }

    protected GoogleFileCache(String tableName) {
        super(tableName);
    }
}
