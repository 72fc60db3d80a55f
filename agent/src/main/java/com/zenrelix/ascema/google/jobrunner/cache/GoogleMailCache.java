package com.zenrelix.ascema.google.jobrunner.cache;

/**
 * The agent's cache of the Gmail attachments it has parsed, keyed by the message and the
 * attachment, so a message seen before is not fetched and parsed again.
 */
public class GoogleMailCache extends GoogleFileCache {

    /**
     * Its own table keeps mail entries apart from Drive files.
     */
    public GoogleMailCache(String tableName) {
        super(tableName);
    }
}
