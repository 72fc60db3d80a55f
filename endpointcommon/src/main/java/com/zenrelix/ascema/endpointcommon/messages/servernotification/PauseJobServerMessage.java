package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Pause a job instance in progress on the agent, either on request or because quiet time began.
 */
public class PauseJobServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String instanceId;
    /**
     * True when the pause comes from quiet time beginning rather than from a request, so the
     * receiver can tell the two apart.
     */
    private boolean forQuietTime;

    /**
     * Needed for JSON reading.
     */
    private PauseJobServerMessage() {
    }

    public PauseJobServerMessage(String instanceId, boolean forQuietTime) {
        super(NotificationType.PAUSE_JOB);
        this.instanceId = instanceId;
        this.forQuietTime = forQuietTime;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public boolean isForQuietTime() {
        return forQuietTime;
    }
}
