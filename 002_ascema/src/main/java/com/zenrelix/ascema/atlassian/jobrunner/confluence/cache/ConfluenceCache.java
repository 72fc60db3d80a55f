package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.persist.CacheBase;

/**
 * The agent's cache of parsed Confluence content, so an unchanged version is not fetched and
 * parsed again. The agent prunes it with its other caches, by this table name.
 *
 * <p>The Confluence search that fills it comes with the later Atlassian connector issue.
 */
public class ConfluenceCache extends CacheBase<ConfluenceFileInfo> {

    public ConfluenceCache() {
        super("atlccachecron", false);
    }
}
