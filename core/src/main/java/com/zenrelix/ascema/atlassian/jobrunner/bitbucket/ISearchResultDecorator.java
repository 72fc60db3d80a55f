package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.endpointcommon.domain.SearchResult;

/**
 * Adds what is known of where a Bitbucket item came from (repository, branch, commit) to a result
 * before it is sent.
 */
public interface ISearchResultDecorator {

    /**
     * Changes the given result in place; nothing is returned.
     */
    void decorate(SearchResult result);
}
