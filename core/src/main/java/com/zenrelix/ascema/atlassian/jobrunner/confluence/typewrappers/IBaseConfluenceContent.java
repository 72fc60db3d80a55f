package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;

/**
 * A piece of Confluence content found by the search or the real time monitor.
 */
public interface IBaseConfluenceContent extends ISimpleWrapper {

    /**
     * Who changed the content last, looked up through the connection when not already known.
     */
    User getLastModifiedBy(ConfluenceRestBase rest);
}
