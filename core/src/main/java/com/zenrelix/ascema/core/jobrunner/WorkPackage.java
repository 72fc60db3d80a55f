package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.jobrunner.pauseresume.ISearchStateManager;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

import java.util.Optional;

/**
 * What every job runner is given: the job, where jobs keep their place, where the manager's UI is
 * (for alerts that link to it), and the connection to the manager.
 */
public record WorkPackage(ISearchStateManager ssMgr, Job job, Optional<ServerUIDetails> uidetails,
        IEndpointClientFac con) {
}
