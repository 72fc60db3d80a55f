package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Cancel a job instance in progress on the agent.
 */
public class CancelJobServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String instanceId;

    /**
     * Needed for JSON reading.
     */
    private CancelJobServerMessage() {
    }

    /**
     * The id is stored as given; no other detail of the job travels with the request.
     */
    public CancelJobServerMessage(String instanceId) {
        super(NotificationType.CANCEL_JOB);
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
