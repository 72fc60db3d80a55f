/*
 * Describes a status change over a collection of stored matches as an audit event, tying the user
 * and email to the task, device and file path concerned. Values are set once in the constructor
 * and exposed through getters.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.managerdomain.domain.MatchStored;

import java.util.Collection;

public class ResultStatusChangeAuditEvent {
    private final String user;
    private final String email;
    private final String taskId;
    private final String deviceId;
    private final Collection<MatchStored> results;
    private final String filePath;

    public ResultStatusChangeAuditEvent(String user, String email, String taskId, String deviceId, Collection<MatchStored> results, String filePath) {
        this.user = user;
        this.email = email;
        this.taskId = taskId;
        this.deviceId = deviceId;
        // The collection reference is kept, not copied, so later changes to the caller's
        // collection show through getResults.
        this.results = results;
        this.filePath = filePath;
    }

    public String getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Collection<MatchStored> getResults() {
        return results;
    }

    public String getFilePath() {
        return filePath;
    }
}
