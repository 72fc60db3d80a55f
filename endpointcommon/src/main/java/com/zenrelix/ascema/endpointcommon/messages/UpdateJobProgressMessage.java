/*
 * Sends a job's progress from the agent under type JOB_PROGRESS, naming the job by its task
 * instance id.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.Progress;

/**
 * Progress of a job running on the agent.
 */
public class UpdateJobProgressMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private String taskInstanceId;
    private Progress progress;

    /**
     * Needed for JSON reading.
     */
    private UpdateJobProgressMessage() {
    }

    /**
     * The task instance id comes first and the device id second; both are Strings, so swapping
     * them still compiles.
     */
    public UpdateJobProgressMessage(String taskInstanceId, String deviceId, Progress progress) {
        super(deviceId, AgentMessageType.JOB_PROGRESS);
        this.taskInstanceId = taskInstanceId;
        this.progress = progress;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public Progress getProgress() {
        return progress;
    }
}
