/*
 * Points the service desk client at an on-premises server, inheriting every lookup, paging and
 * login step from the cloud class. It swaps the Jira API path, builds an on-prem Jira client
 * through the factory hook, reports itself as on-prem, and supplies the comment listing the cloud
 * class leaves empty.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRestOnPrem;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JiraServiceManagementRestOnPrem extends JiraServiceManagementRest {

    private static final Logger LOG = Logger.getLogger(JiraServiceManagementRestOnPrem.class.getName());
    
    public JiraServiceManagementRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host, token);
        // Runs after the super constructor, so the inherited context stays unchanged and only the
        // Jira path differs.
        jqlcontext = "/rest/api/latest";
    }

    @Override
    protected JiraRest createJiraAPI() {
        return new JiraRestOnPrem(baseUrl, authToken);
    }

    @Override
    public boolean isOnPrem() {
        return true;
    }

    @Override
    public Optional<SDCommentCollection> getComments(String issueIdOrKey) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/request/" + issueIdOrKey + "/comment";
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SDCommentCollection(new JSONObject(json), url));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }
}
