package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.util.Optional;

/**
 * The state of a job on the agent changed, for example after a pause or cancel.
 */
public class UpdateJobStateMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private String taskInstanceId;
    private JobState state;
    /**
     * May be null; the JSON carries the field, not the Optional of the getter.
     */
    @JsonProperty
    private Progress progress;
    private String reason;
    private ActionResult actionResult;

    /**
     * Needed for JSON reading.
     */
    private UpdateJobStateMessage() {
    }

    /**
     * Progress, reason and actionResult are stored as given and may each be null. Only progress is
     * wrapped in an Optional for callers.
     */
    public UpdateJobStateMessage(String taskInstanceId, JobState state, String deviceId, Progress progress,
            String reason, ActionResult actionResult) {
        super(deviceId, AgentMessageType.UPDATE_JOB_STATE);
        this.taskInstanceId = taskInstanceId;
        this.state = state;
        this.progress = progress;
        this.reason = reason;
        this.actionResult = actionResult;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public JobState getState() {
        return state;
    }

    @JsonIgnore
    public Optional<Progress> getProgress() {
        return Optional.ofNullable(progress);
    }

    public String getReason() {
        return reason;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }
}
