package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecuritySchemeCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST client for Jira Cloud (REST API 3; {@link JiraRestOnPrem} for a Jira server).
 */
public class JiraRest extends RestBase {

    private static final Logger LOG = Logger.getLogger(JiraRest.class.getName());

    /**
     * What an issue is asked for with: its fields, their HTML form and its history.
     */
    static final String ISSUE_EXPAND = "expand=renderedFields,changelog&fields=*all";

    /**
     * Why the last login failed; empty after a successful one.
     */
    protected String lastMessage = "";
    /**
     * The path of the REST API; the on-prem subclass overrides it.
     */
    protected String context = "/rest/api/3";
    /**
     * Made on first use under this object's lock.
     */
    private JiraServiceManagementRest jsmAPI = null;

    public JiraRest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    /**
     * Asks who the credentials belong to: a wrong host, flavour or credentials fail, with the
     * reason in {@link #getLastMessage}.
     */
    public boolean login() {
        // An empty message means the login succeeded.
        lastMessage = checkLogin(baseUrl + context + "/myself");
        return lastMessage.isEmpty();
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * The Jira Service Management client for the same site and credentials: one, made at the
     * first call, closed with this one.
     */
    public synchronized JiraServiceManagementRest getJSMAPI() {
        // Synchronized so project iterators sharing this client also share one Jira Service
        // Management client.
        if (jsmAPI == null) {
            jsmAPI = createJSMAPI();
        }
        return jsmAPI;
    }

    protected JiraServiceManagementRest createJSMAPI() {
        return new JiraServiceManagementRest(baseUrl, authToken);
    }

    @Override
    public synchronized void close() {
        // The Jira Service Management client is closed before this one.
        if (jsmAPI != null) {
            jsmAPI.close();
        }
        super.close();
    }

    /**
     * The issue's page in the browser, e.g. "https://x.atlassian.net/browse/PRJ-1".
     */
    public String getWebLink(String issueKey) {
        return baseUrl + "/browse/" + issueKey;
    }

    public Optional<Issue> getIssueFromId(String issueIdOrKey)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Empty when the issue is not found or its body is not JSON.
        return getIssueDetails(issueIdOrKey).map(Issue::new);
    }

    /**
     * The issue with all its fields, their HTML form, its comments, attachments and history.
     */
    public Optional<JSONObject> getIssueDetails(String issueIdOrKey)
            throws NoAtlassianConnectionException, FiveHundredException {
        return getObject(baseUrl + context + "/issue/" + encode(issueIdOrKey) + "?" + ISSUE_EXPAND);
    }

    /**
     * One page of the issues a JQL query finds ("issues"), each with all its fields as
     * {@link #getIssueDetails} gives them: the first page for no previous one, else the page after
     * the previous; empty after the last.
     */
    public Optional<JSONObject> search(String jql, Optional<JSONObject> previous)
            throws NoAtlassianConnectionException, FiveHundredException {
        String url = baseUrl + context + "/search/jql?jql=" + encode(jql) + "&maxResults=50&" + ISSUE_EXPAND;
        if (previous.isPresent()) {
            // cloud pages on with a token, until the last page
            String token = previous.get().optString("nextPageToken");
            // Ends when "isLast" is true or no token is given; a missing "isLast" counts as last
            // only without a token.
            if (previous.get().optBoolean("isLast", token.isEmpty()) || token.isEmpty()) {
                return Optional.empty();
            }
            url += "&nextPageToken=" + encode(token);
        }
        return getObject(url);
    }

    /**
     * One page of the site's workflows ("values"), each with its statuses, its transitions and the
     * projects that use it: the first page for no previous one, else the page after the previous;
     * empty after the last.
     */
    public Optional<JSONObject> getWorkflows(Optional<JSONObject> previous)
            throws NoAtlassianConnectionException, FiveHundredException {
        int startAt = 0;
        if (previous.isPresent()) {
            JSONArray values = previous.get().optJSONArray("values");
            // A missing "isLast" counts as last, and an empty page ends the paging too, so a page
            // without "values" cannot repeat forever.
            if (previous.get().optBoolean("isLast", true) || values == null || values.length() == 0) {
                return Optional.empty();
            }
            // A page at 50 with 50 values asks next for 100.
            startAt = previous.get().optInt("startAt") + values.length();
        }
        return getObject(baseUrl + context + "/workflow/search?expand=statuses,transitions,projects&maxResults=50&startAt="
                + startAt);
    }

    /**
     * The issues of every project changed in the last minute, for real time protection.
     */
    public Optional<IssueCollection> getIssuesModifiedInLastMinute()
            throws NoAtlassianConnectionException, FiveHundredException {
        // At most 100 issues, newest first, with only their update time and project; beyond 100
        // changes in the minute, the oldest are not returned.
        return getObject(baseUrl + context + "/search/jql?jql=" + encode("updated >= -1m order by updated DESC")
                + "&maxResults=100&fields=updated,project").map(IssueCollection::new);
    }

    public Optional<IssueSecuritySchemeCollection> getIssueSecuritySchemes()
            throws NoAtlassianConnectionException, FiveHundredException {
        return getObject(baseUrl + context + "/issuesecurityschemes").map(IssueSecuritySchemeCollection::new);
    }

    /**
     * The site's projects (id, key, name...).
     */
    public JSONArray getAllProjects() throws NoAtlassianConnectionException, FiveHundredException {
        return getArray(baseUrl + context + "/project");
    }

    /**
     * The users who may browse the project.
     */
    public JSONArray getUsersWhoCanBrowse(String projectKey)
            throws NoAtlassianConnectionException, FiveHundredException {
        // At most 1000 users; any beyond are not asked for.
        return getArray(baseUrl + context + "/user/permission/search?permissions=BROWSE_PROJECTS&maxResults=1000&projectKey="
                + encode(projectKey));
    }

    /**
     * The content of an attachment, from its "content" url.
     */
    public byte[] downloadFileContent(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        return executeStreamGetWithBasicAuth(url);
    }

    /**
     * @return whether the label was added
     */
    public boolean addLabel(Issue issue, String label) throws NoAtlassianConnectionException, FiveHundredException {
        return updateLabels(issue, "add", label);
    }

    /**
     * @return whether the label was removed
     */
    public boolean removeLabel(Issue issue, String label) throws NoAtlassianConnectionException, FiveHundredException {
        return updateLabels(issue, "remove", label);
    }

    /**
     * The id of the issue's security level; "" for none.
     */
    public String getSecurityLevel(Issue issue) throws NoAtlassianConnectionException, FiveHundredException {
        // A missing "fields" or "security" gives "" just as no issue does.
        return getObject(baseUrl + context + "/issue/" + encode(issue.getId()) + "?fields=security")
                .map(o -> o.optJSONObject("fields", new JSONObject()).optJSONObject("security", new JSONObject())
                .optString("id")).orElse("");
    }

    /**
     * Sets the issue's security level ("" for none).
     *
     * @return whether it was set
     */
    public boolean setSecurityLevel(Issue issue, String levelId)
            throws NoAtlassianConnectionException, FiveHundredException {
        JSONObject body = new JSONObject().put("fields", new JSONObject().put("security",
                levelId.isEmpty() ? JSONObject.NULL : new JSONObject().put("id", levelId)));
        try {
            executePut(baseUrl + context + "/issue/" + encode(issue.getId()), body.toString());
            return true;
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            return false;
        }
    }

    private boolean updateLabels(Issue issue, String verb, String label)
            throws NoAtlassianConnectionException, FiveHundredException {
        // The body is {"update":{"labels":[{"add":label}]}}, which changes only that one label and
        // keeps the issue's others.
        JSONObject body = new JSONObject().put("update", new JSONObject()
                .put("labels", new JSONArray().put(new JSONObject().put(verb, label))));
        try {
            executePut(baseUrl + context + "/issue/" + encode(issue.getId()), body.toString());
            return true;
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            return false;
        }
    }

    /**
     * Empty for an empty body, a missing resource or unreadable JSON; connection and server errors
     * reach the caller.
     */
    protected Optional<JSONObject> getObject(String url) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new JSONObject(json));
            }
        } catch (NotFoundException | JSONException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * As getObject, with an empty array in place of empty.
     */
    private JSONArray getArray(String url) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return new JSONArray(json);
            }
        } catch (NotFoundException | JSONException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return new JSONArray();
    }

    protected static String encode(String s) {
        // URLEncoder writes a space as "+", which is literal in a path, so "project = PRJ" becomes
        // "project%20%3D%20PRJ".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
