package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

/**
 * Receives each piece of Confluence content the space iterators and the real time monitor find:
 * a page, blog post, comment or attachment, or an earlier version of one.
 */
public interface IConfluenceIterationCallback extends IIterationErrorsCallback {

    /**
     * @param actionableParentId the id of the page or blog post the search's actions apply to
     * @param onlySearchFileNamePatterns whether only the name of an attachment is matched
     */
    void callback(ConfluenceActionator actionator, ConfluenceFileInfo fi, IBaseConfluenceContent content,
            String actionableParentId, boolean onlySearchFileNamePatterns, ConfluenceRestBase rest);
}
