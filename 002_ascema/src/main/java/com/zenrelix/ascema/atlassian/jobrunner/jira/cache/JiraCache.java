package com.zenrelix.ascema.atlassian.jobrunner.jira.cache;

import com.zenrelix.ascema.persist.CacheBase;

/**
 * The agent's cache of parsed Jira items, so an unchanged attachment is not fetched and parsed
 * again. The agent prunes it with its other caches, by this table name.
 *
 * <p>The Jira search that fills it comes with the later Atlassian connector issue.
 */
public class JiraCache extends CacheBase<JiraFileInfo> {

    public JiraCache() {
        super("jiraccachecron", false);
    }
}
