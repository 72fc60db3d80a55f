package com.zenrelix.ascema.core.serverconnection;

import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * What the agent's engine sends to the manager once connected. Sends are fire and forget unless
 * they return a result; the host parameters name the platform the items come from.
 */
public interface IEndpointClient {

    /**
     * @return false when the result could not be sent
     */
    boolean sendResult(BaseResult res);

    /**
     * Sends nothing back, so the caller cannot tell whether the state arrived.
     */
    void updateJobState(Job job, JobState jobState, Progress progress, String reason, ActionResult actionResult);

    /**
     * The job is named by the manager's UUID and the task instance id, as SearchState sends them.
     * Returns nothing, so a dropped update is not seen by the caller.
     */
    void updateJobProgress(String managerUUID, String taskId, Progress progress);

    /**
     * Records on the manager's audit log an error met while running a job.
     */
    void logServerError(String taskInstanceId, String host, String filepath, String errorMsg, NamedArea area);

    /**
     * Overloaded: this one sends the sync folders; the String form sends the database drivers.
     */
    void updateDeviceCapabilities(List<SyncFolder> syncFolders);

    /**
     * @param dbDrivers the JSON of the database drivers the agent has
     */
    void updateDeviceCapabilities(String dbDrivers);

    /**
     * Tells the manager which classification model the agent holds, so it sends a newer one.
     */
    void sendClassificationModelNumber(long timestamp);

    /**
     * The whole log goes as one string.
     */
    void sendLog(String deviceLog);

    void sendLiveAgentDiagnostics(AgentDiagnosticsLiveData data);

    /**
     * The future completes with the manager's reply; callers that need the email wait on it.
     */
    Future<ServerReplyMessage> getEmail();

    boolean updateEmail(String email);

    void sendTestQueryResults(DatabaseQueryTestResults ret);

    void send3rdPartyConnectionStatus(ConnectionStatus status);

    /**
     * The list form sends many statuses in one message instead of one each.
     */
    void sendMultiple3rdPartyConnectionStatus(List<ConnectionStatus> status);

    /**
     * Status is the outcome for the path; reason is the text sent with it.
     */
    void sendAlfrescoPathStatus(boolean status, String reason, String path);

    /**
     * Status is the outcome for the path; reason is the text sent with it.
     */
    void sendAtlassianPathStatus(boolean status, String reason, String path);

    void sendAtlassianSpaces(Set<AtlassianSpace> spaces, String host);

    void sendGoogleLabels(List<GoogleDriveLabel> labels, String host);

    void sendJiraProjects(Set<JiraProject> projects, String host);

    void sendJiraSecurityLevels(Set<JiraIssueSecurityLevel> schemes, String host);

    void sendJiraServiceDesks(Set<JiraServiceDesk> desks, String host);

    void sendAtlassianRepos(Set<BitbucketRepo> repos, String host);

    void sendAlfrescoAspects(AspectTree ret, String host);

    void sendMipLabels(List<MIPLabel> labels, String host);

    /**
     * Sends users and groups in batches: start marks the first batch, end the last.
     */
    void setCloudUsers(Set<CloudUser> users, Set<CloudGroup> groups, PlatformSubType subType, String host, boolean start, boolean end);

    void sendConnectAppTestResults(ConnectAppTestResults res, String host);
}
