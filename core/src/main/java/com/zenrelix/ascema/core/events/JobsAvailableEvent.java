package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

import java.util.List;

/**
 * The manager hands this agent jobs to run.
 */
public class JobsAvailableEvent {

    private final List<Job> jobs;
    /**
     * Where the manager's UI is, for links in alerts the jobs raise.
     */
    private final ServerUIDetails uidetails;

    public JobsAvailableEvent(List<Job> jobs, ServerUIDetails uidetails) {
        // The list is not copied, so the poster and all handlers share it.
        this.jobs = jobs;
        this.uidetails = uidetails;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public ServerUIDetails getUidetails() {
        // May be null when the jobs raise no alerts with links, as nothing here checks it.
        return uidetails;
    }
}
