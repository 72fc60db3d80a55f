package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.domain.Job;

import java.util.List;

/**
 * Jobs are waiting for the agent, with where the UI is for the alerts they raise.
 */
public class JobsAvailableServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private List<Job> jobs;
    /**
     * Tells the agent where the manager's UI is, so alerts raised by these jobs can link to its
     * report pages.
     */
    private ServerUIDetails uidetails;

    /**
     * Needed for JSON reading.
     */
    private JobsAvailableServerMessage() {
    }

    /**
     * The list is kept as given, not copied, so later changes the caller makes to it show in this
     * message.
     */
    public JobsAvailableServerMessage(List<Job> jobs, ServerUIDetails uidetails) {
        super(NotificationType.JOB_AVAILABLE);
        this.jobs = jobs;
        this.uidetails = uidetails;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public ServerUIDetails getUidetails() {
        return uidetails;
    }
}
