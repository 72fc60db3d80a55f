/*
 * Reads a service desk REST API over HTTP GET, turning each JSON reply into a typed object or a
 * paged collection. Lookups build a URL from baseUrl plus context and call the inherited
 * executeGet. An empty body or a NotFoundException becomes an empty Optional, while connection and
 * server errors propagate as checked exceptions. Paged collections keep the URL they came from, so
 * getMore can request the next page by rewriting its start parameter, and
 * getAllServiceDesksIncludingMore repeats that until the last page. login probes the site and
 * leaves a message for getLastMessage, and a Jira client for the same host and token is built on
 * first use and closed with this one.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JiraServiceManagerSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.QueueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachmentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDComment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDIssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDParticipantCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDQueue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SdBaseCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDesk;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDeskCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ConnectionManagers;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JiraServiceManagementRest extends RestBase {

    private static final Logger LOG = Logger.getLogger(JiraServiceManagementRest.class.getName());
    /**
     * Set only by login's failure paths and never reset on success, so after a later successful
     * login it still holds the last failure text; it starts as the empty string.
     */
    protected String lasterror = "";
    /**
     * Path prefix inserted between baseUrl and every service desk endpoint built here and in the
     * on-prem subclass.
     */
    protected final String context;
    /**
     * Jira platform API path; the on-prem subclass overwrites it in its constructor.
     */
    protected String jqlcontext = "/rest/api/3";
    /**
     * Read and written only inside the synchronized getJiraAPI and close, so both see the same
     * instance.
     */
    private JiraRest jiraAPI = null;

    public JiraServiceManagementRest(String host, IAtlassianAuthToken token) {
        super(host, token);
        context = "/rest/servicedeskapi";
    }

    /**
     * Overridden to return true by the on-prem subclass.
     */
    public boolean isOnPrem() {
        return false;
    }
    
    /**
     * The Jira client for the same site and credentials: one, made at the first call, closed
     * with this one.
     */
    public synchronized JiraRest getJiraAPI() {
        // Lazy creation under the method lock means concurrent first callers share one client
        // instead of each building their own.
        if (jiraAPI == null) {
            jiraAPI = createJiraAPI();
        }
        return jiraAPI;
    }

    /**
     * Factory hook so the on-prem subclass can supply its own Jira client type while getJiraAPI
     * keeps the caching.
     */
    protected JiraRest createJiraAPI() {
        return new JiraRest(baseUrl, authToken);
    }

    @Override
    public synchronized void close() {
        // The Jira client is closed before the base class releases its own resources.
        if (jiraAPI != null) {
            jiraAPI.close();
        }
        super.close();
    }

    public boolean login() {
        // Any 200 from the organization endpoint counts as a successful login; the body is not
        // read.
        String url = baseUrl + context + "/organization";
        HttpGet get = new HttpGet(url);
        addRequestHeaders(get);
        // Try-with-resources closes both the response and this per-call client; the connection
        // manager comes from ConnectionManagers rather than being built here.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(ConnectionManagers.getLoginManager())
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setCookieSpec("relaxed").build())
                .build(); CloseableHttpResponse response = httpClient.execute(get);) {
            // These login-reason header values are checked before the status code, so they produce
            // their own messages; any other header value falls through to the status check.
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (null != anyErr) {
                if (anyErr.getValue().equals("AUTHENTICATION_DENIED")) {
                    lasterror = "API asked for CAPTCHA, you need to log in via a browser";
                    return false;
                } else if (anyErr.getValue().equals("AUTHENTICATED_FAILED")) {
                    lasterror = "Authentication Failed";
                    return false;
                }
            }
            // A 404 is reported as a likely bad URL and every other non-200 as likely bad
            // credentials, e.g. a 401 "Unauthorized" gives "Failed to login, bad username or
            // password?401 Unauthorized".
            if (response.getCode() != 200) {
                if (response.getCode() == 404) {
                    lasterror = "Failed to login, bad url? " + response.getCode() + " " + response.getReasonPhrase();
                } else {
                    lasterror = "Failed to login, bad username or password?" + response.getCode() + " " + response.getReasonPhrase();
                }
                return false;
            }else{
                return true;
            }
        } catch (UnknownHostException e) {
            lasterror = "Unknown Host " + e.getMessage();
        } catch (IOException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName())
                    .log(Level.SEVERE, ex.getMessage());
            lasterror = "Unknown error " + ex.getMessage();
        }
        return false;
    }

    public final String getLastMessage() {
        return this.lasterror;
    }

    /**
     * Never throws for connection or server errors: they are logged and whatever pages were
     * already gathered are returned, so a failure on page three still yields pages one and two.
     */
    public List<ServiceDesk> getAllServiceDesksIncludingMore() {
        List<ServiceDesk> ret = new ArrayList();
        try {
            Optional<ServiceDeskCollection> desks = getAllServiceDesks();
            if (desks.isPresent()) {
                while (desks.isPresent()) {
                    desks.get().getServiceDesks().forEach(p -> ret.add(p));
                    // The loop also ends when getMore returns empty, such as on an empty body or a
                    // page reporting size zero.
                    if (!desks.get().isIsLastPage()) {
                        desks = getMore(desks.get());
                    } else {
                        desks = Optional.empty();
                    }
                }
            } else {
                Logger.getLogger(JiraServiceManagerSearchJobRunner.class.getName())
                        .log(Level.WARNING, "Failed to get service desks");
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            System.getLogger(JiraServiceManagementRest.class.getName()).log(System.Logger.Level.ERROR, ex.getMessage());
        }
        return ret;
    }

    /**
     * The request URL is stored in the collection so getMore can derive the next page from it.
     */
    private Optional<ServiceDeskCollection> getAllServiceDesks() throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/servicedesk";
            String json = executeGet(url);
            // An empty body yields an empty Optional before JSON parsing; a malformed non-empty
            // body would throw JSONException, which is not caught here.
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new ServiceDeskCollection(new JSONObject(json), url));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<ServiceDesk> getServiceDeskByKey(String key) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            // The key is appended to the path as given.
            String url = baseUrl + context + "/servicedesk/" + key;
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new ServiceDesk(new JSONObject(json)));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<QueueCollection> getAllQueues(ServiceDesk desk) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/servicedesk/" + desk.getId() + "/queue";
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new QueueCollection(new JSONObject(json), url));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<SDIssueCollection> getAllIssues(ServiceDesk desk, SDQueue queue) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/servicedesk/" + desk.getId() + "/queue/" + queue.getId() + "/issue";
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SDIssueCollection(new JSONObject(json), url));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<SDRequest> getRequestById(String issueIdOrKey)
            throws FiveHundredException, NoAtlassianConnectionException {
        try {
            // expand=comment asks the server to embed the request's comments in the same reply.
            String url = baseUrl + context + "/request/" + issueIdOrKey + "?expand=comment";
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SDRequest(new JSONObject(json)));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<SDParticipantCollection> getParticipants(String issueIdOrKey)
            throws FiveHundredException, NoAtlassianConnectionException {
        try {
            String url = baseUrl + context + "/request/" + issueIdOrKey + "/participant";
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SDParticipantCollection(new JSONObject(json), url));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<SDAttachmentCollection> getAllAttachments(String issueIdOrKey)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/request/" + issueIdOrKey + "/attachment";
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SDAttachmentCollection(new JSONObject(json), url));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * The URL is used as given, not prefixed with baseUrl; unlike the other lookups,
     * NotFoundException propagates to the caller, while a JSONException is logged and turns into
     * an empty array.
     */
    public byte[] downloadFileContent(String url) throws NoAtlassianConnectionException,
            FiveHundredException, NotFoundException {
        try {
            return executeStreamGetWithBasicAuth(url);
        } catch (JSONException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return new byte[0];
    }

    public Optional<SDComment> getCommentById(String issueIdOrKey, String commentId)
            throws FiveHundredException, NoAtlassianConnectionException {
        try {
            String url = baseUrl + context + "/request/" + issueIdOrKey + "/comment/" + commentId;
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SDComment(new JSONObject(json)));
        } catch (NotFoundException ex) {
            Logger.getLogger(JiraRest.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Returns the next page of the same collection type, or empty on the last page, a zero-size
     * page, an empty body, a parse error or a not-found reply.
     */
    public <T extends SdBaseCollection<T>> Optional<T> getMore(T from)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            if (from.isIsLastPage()) {
                return Optional.empty();
            }
            String url = from.getUrl();
            int startAt = from.getStart();
            // Example: start 0 and size 50 give nextStart 50.
            int nextStart = startAt + from.getSize();
            // A page of size zero would ask for the same page again, so paging stops instead.
            if (nextStart != startAt) {
                String fromStr = "start=" + startAt;
                String toStr = "start=" + nextStart;
                String modifiedUrl;
                // "start=0" in the URL becomes "start=50"; with no start parameter, "&start=50" or
                // "?start=50" is appended depending on whether a query string already exists.
                if (url.contains(fromStr)) {
                    modifiedUrl = url.replace(fromStr, toStr);
                } else if (url.contains("?")) {
                    modifiedUrl = url + "&" + toStr;
                } else {
                    modifiedUrl = url + "?" + toStr;
                }
                String json = executeGet(modifiedUrl);
                if (json.isEmpty()) {
                    return Optional.empty();
                }
                JSONObject obj = new JSONObject(json);
                // The new collection keeps modifiedUrl, so the next getMore call advances from
                // this page.
                return Optional.of(from.create(obj, modifiedUrl));
            }
        } catch (JSONException | NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    public Optional<SDCommentCollection> getComments(String issueIdOrKey) throws NoAtlassianConnectionException, FiveHundredException {
        // Only the on-prem subclass fetches comments
        LOG.log(Level.SEVERE, "getComments() called for cloud rest");
        return Optional.empty();
    }

}
