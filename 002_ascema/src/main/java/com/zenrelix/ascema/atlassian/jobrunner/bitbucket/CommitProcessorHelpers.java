package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

/**
 * Helpers of the commit processors.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it reaches
 * Bitbucket through no connection, so it throws NoAtlassianConnectionException, as when Bitbucket
 * is out of reach.
 */
public class CommitProcessorHelpers {

    private CommitProcessorHelpers() {
    }

    /**
     * The commit with the text of its comments added to the text searched.
     */
    public static CommitInfo updateIfCommitHasComments(BitbucketCommonInfo commonInfo, CommitInfo commitInfo)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
