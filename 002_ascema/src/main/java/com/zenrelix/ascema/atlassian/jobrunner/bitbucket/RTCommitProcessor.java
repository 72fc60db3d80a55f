package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.rt.IRTMonitorCallback;

/**
 * Searches the changes of a commit pushed while a real time protection job runs, and hands what
 * it finds to the job.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it throws
 * NoAtlassianConnectionException, as when Bitbucket is out of reach.
 */
public class RTCommitProcessor {

    private final BitbucketCommonInfo commonInfo;
    private final IRTMonitorCallback callback;

    public RTCommitProcessor(BitbucketCommonInfo commonInfo, IRTMonitorCallback callback) {
        this.commonInfo = commonInfo;
        this.callback = callback;
    }

    /**
     * @param stop whether the monitor was asked to stop, which ends the processing
     */
    public void processDiffsInCommitForRT(CommitInfo commitInfo, boolean stop)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
