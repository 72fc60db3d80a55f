package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecuritySchemeCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;

import java.util.Optional;

/**
 * The REST client for Jira Cloud ({@link JiraRestOnPrem} for a Jira server).
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then its login fails
 * with {@link NoAtlassianConnectionException#NOT_YET_DONE}, so the factory hands out no Jira
 * client, and each request throws NoAtlassianConnectionException, which every caller handles as
 * Jira being out of reach.
 */
public class JiraRest extends RestBase {

    public JiraRest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    /**
     * @return false, with the reason in {@link #getLastMessage}
     */
    public boolean login() {
        return false;
    }

    public String getLastMessage() {
        return NoAtlassianConnectionException.NOT_YET_DONE;
    }

    /**
     * The Jira Service Management client for the same site and credentials.
     */
    public JiraServiceManagementRest getJSMAPI() {
        return new JiraServiceManagementRest(baseUrl, authToken);
    }

    public Optional<Issue> getIssueFromId(String issueIdOrKey)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The issues of every project changed in the last minute, for real time protection.
     */
    public Optional<IssueCollection> getIssuesModifiedInLastMinute()
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    public Optional<IssueSecuritySchemeCollection> getIssueSecuritySchemes()
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * @return whether the label was added
     */
    public boolean addLabel(Issue issue, String label) throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * @return whether the label was removed
     */
    public boolean removeLabel(Issue issue, String label) throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
