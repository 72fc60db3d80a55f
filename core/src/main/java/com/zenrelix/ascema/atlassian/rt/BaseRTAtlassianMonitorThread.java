/*
 * Base for the Atlassian real-time monitor threads: it passes the search filter to the generic
 * monitor and keeps the optional cloud email cache given at construction for subclasses.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.core.jobrunner.BaseRTMonitor;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.util.Optional;

public class BaseRTAtlassianMonitorThread extends BaseRTMonitor {
    
    protected Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt = Optional.empty();

    public BaseRTAtlassianMonitorThread(SearchFilterCommon common, Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt) {
        super(common);
        this.cloudEmailCacheOpt = cloudEmailCacheOpt;
    }

}
