package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

/**
 * Receives each Bitbucket item the repository searches and the real time monitor find: a file at
 * a commit, a commit's message with its comments, or a pull request.
 */
public interface IBitbucketCallback extends IIterationErrorsCallback {

    /**
     * Bitbucket items carry their own last modifier, and the decorator adds repository details
     * to each result.
     */
    void callback(BitbucketFileInfo fi, ISearchResultDecorator resultDecorator);
}
