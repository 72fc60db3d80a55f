package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Watches Jira for issues changed while a real time protection job runs.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it logs why and
 * tells the job it has no connection to Jira, as when Jira is out of reach, and ends.
 */
public class RTJiraMonitorThread extends BaseRTAtlassianMonitorThread implements IRTMonitorThread {

    private static final Logger LOG = Logger.getLogger(RTJiraMonitorThread.class.getName());

    private final RTSearchConfiguration searchConfig;
    private final JiraCache cache;
    private final IRTMonitorCallback callback;

    public RTJiraMonitorThread(Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt, RTSearchConfiguration searchConfig,
            JiraCache cache, IRTMonitorCallback callback) {
        super(searchConfig.getCommon(), cloudEmailCacheOpt);
        this.searchConfig = searchConfig;
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void run() {
        LOG.warning("Jira monitor: " + NoAtlassianConnectionException.NOT_YET_DONE);
        callback.onNoCloudConnection(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
