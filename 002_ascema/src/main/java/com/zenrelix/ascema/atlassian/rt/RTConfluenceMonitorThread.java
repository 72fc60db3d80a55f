package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Watches Confluence for content changed while a real time protection job runs.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it logs why and
 * tells the job it has no connection to Confluence, as when Confluence is out of reach, and ends.
 */
public class RTConfluenceMonitorThread extends BaseRTAtlassianMonitorThread implements IRTMonitorThread {

    private static final Logger LOG = Logger.getLogger(RTConfluenceMonitorThread.class.getName());

    private final WorkPackage workPack;
    private final ConfluencePermissionsUndoStore undoStore;
    private final ActionsPerformedStore performedStore;
    private final RTSearchConfiguration searchConfig;
    private final ConfluenceCache cache;
    private final IRTMonitorCallback callback;

    public RTConfluenceMonitorThread(WorkPackage wp, Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt,
            ConfluencePermissionsUndoStore undoStore, ActionsPerformedStore performedStore,
            RTSearchConfiguration searchConfig, ConfluenceCache cache, IRTMonitorCallback callback) {
        super(searchConfig.getCommon(), cloudEmailCacheOpt);
        this.workPack = wp;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
        this.searchConfig = searchConfig;
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void run() {
        LOG.warning("Confluence monitor: " + NoAtlassianConnectionException.NOT_YET_DONE);
        callback.onNoCloudConnection(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
