/*
 * Talks to a Jira server through "/rest/api/latest". The constructor replaces the API path the
 * parent set, and createJSMAPI hands the same host and token to the on-prem service management
 * client. search pages by position, and each call works out where to start from the page before
 * it.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRestOnPrem;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST client for a Jira server (Data Center / on-prem), addressed through the "latest" API
 * path instead of version 3; its searches page by position ("startAt", "total").
 */
public class JiraRestOnPrem extends JiraRest {

    public JiraRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host, token);
        // Every url below is built as baseUrl + context, so this must replace the parent's path
        // before any request is made.
        context = "/rest/api/latest";
    }

    @Override
    protected JiraServiceManagementRest createJSMAPI() {
        return new JiraServiceManagementRestOnPrem(baseUrl, authToken);
    }

    @Override
    public Optional<JSONObject> search(String jql, Optional<JSONObject> previous)
            throws NoAtlassianConnectionException, FiveHundredException {
        int startAt = 0;
        if (previous.isPresent()) {
            JSONArray issues = previous.get().optJSONArray("issues");
            int count = issues == null ? 0 : issues.length();
            // The next page starts after the issues already returned. For example, startAt 50 with
            // 50 issues and a total of 120 gives 100; that next page has 20 issues, 120 >= 120,
            // and the search ends.
            startAt = previous.get().optInt("startAt") + count;
            // An empty page also ends the search, so a total larger than the issues really
            // returned cannot keep asking for more.
            if (count == 0 || startAt >= previous.get().optInt("total")) {
                return Optional.empty();
            }
        }
        return getObject(baseUrl + context + "/search?jql=" + encode(jql) + "&startAt=" + startAt
                + "&maxResults=50&" + ISSUE_EXPAND);
    }

    @Override
    public Optional<IssueCollection> getIssuesModifiedInLastMinute()
            throws NoAtlassianConnectionException, FiveHundredException {
        // Asks only for the fields updated and project, which are all Issue reads besides id and
        // key; at most 100 issues, newest first, and there is no paging.
        return getObject(baseUrl + context + "/search?jql=" + encode("updated >= -1m order by updated DESC")
                + "&maxResults=100&fields=updated,project").map(IssueCollection::new);
    }
}
