package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;

import java.util.logging.Logger;

/**
 * The Bitbucket part of an Atlassian search: the repositories' files, commits and their history.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it logs why and
 * reports the job failed with the reason. The manager keeps a job's first finished state, so
 * the Atlassian search's later done does not hide the failure.
 */
public class BitBucketSearchJobRunner extends BaseAtlassianSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(BitBucketSearchJobRunner.class.getName());

    private final TopLevel topLevel;

    public BitBucketSearchJobRunner(WorkPackage wp, TopLevel topLevel) {
        super(wp);
        this.topLevel = topLevel;
    }

    @Override
    public void run() {
        LOG.warning("Bitbucket search of job " + job.getDisplayName() + ": " + NoAtlassianConnectionException.NOT_YET_DONE);
        notifyFailed(null, NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
