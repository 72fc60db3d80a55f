package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.rt.IRTMonitorCallback;

/**
 * Searches the changes of a commit pushed while a real time protection job runs, and hands what
 * it finds to the job: the commit's text, then each file it added or changed, as it is at that
 * commit.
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
        // Every result of a pushed commit is marked as the current version, with the commit's hash
        // as its version.
        ISearchResultDecorator decorator = CommitProcessorHelpers.decorator(commitInfo.hash(), true);
        BitbucketFileInfo text = CommitProcessorHelpers.commitTextInfo(commonInfo, commitInfo);
        // The commit's text is sent before any of its files.
        if (text != null) {
            callback.callback(text, decorator);
        }
        // Removed files are not in the diff. Each listed path costs one download and one parse.
        for (String path : commonInfo.getRest().getCommitDiff(commonInfo.getRepo(), commitInfo.hash())) {
            // Checked before each file, so the commit's text has already been sent by the time
            // processing stops.
            if (stop) {
                return;
            }
            // The job's callback also receives this file's parse errors.
            callback.callback(CommitProcessorHelpers.fileInfo(commonInfo, commitInfo, path, callback), decorator);
        }
    }
}
