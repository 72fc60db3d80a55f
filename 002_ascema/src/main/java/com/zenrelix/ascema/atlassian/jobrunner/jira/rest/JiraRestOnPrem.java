package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRestOnPrem;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for a Jira server (Data Center / on-prem), addressed through the "latest" API
 * path instead of version 3.
 */
public class JiraRestOnPrem extends JiraRest {

    public JiraRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host, token);
        context = "/rest/api/latest";
    }

    @Override
    protected JiraServiceManagementRest createJSMAPI() {
        return new JiraServiceManagementRestOnPrem(baseUrl, authToken);
    }
}
