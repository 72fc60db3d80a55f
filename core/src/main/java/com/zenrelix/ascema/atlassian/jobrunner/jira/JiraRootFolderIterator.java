/*
 * Searches one Jira project page by page with a JQL query ordered by key, turning each issue into
 * separate items: its text, each comment, its change history and each attachment, and after the
 * issues the workflows that list this project. Every item carries the project permissions fetched
 * once at the start, must pass the inherited date filter, and goes to the IJiraIterationCallback
 * with its author's e-mail or user name. The static builders are shared with JiraConfirmer, which
 * rebuilds an item from its confirm path, so the ids they produce must keep the forms the
 * confirmer splits. The stop flag is checked between issues, comments and attachments, and a
 * stopped project stays unfinished for resuming.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.MimeType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Goes through the issues of one Jira project: each issue's text (summary and description), its
 * comments, its history and its attached files, and the project's workflows, as the search
 * configuration asks, each handed to the callback with the project's permissions and its web link.
 */
public class JiraRootFolderIterator extends BaseIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(JiraRootFolderIterator.class.getName());

    /**
     * Line breaks and the closing tags of block elements, in any letter case, become new lines so
     * that paragraphs and table rows stay apart once TAGS removes the rest.
     */
    private static final Pattern BREAKS = Pattern.compile("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])>");
    /**
     * Any tag left over, from "<" to the next ">", is dropped.
     */
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    /**
     * Milliseconds and a numeric offset without a colon, as in "+0000"; a date in another form
     * fails to parse and falls back to now.
     */
    private static final DateTimeFormatter JIRA_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA);

    private final JiraRest rest;
    private final JiraCache cache;
    private final JiraProject project;
    private final IJiraIterationCallback callback;
    private final AtlassianSearchConfiguration config;
    /**
     * Only passed on to the permission lookup of the project.
     */
    private final Optional<AtlassianCloudEmailCache> optCloudEmails;

    JiraRootFolderIterator(JiraRest rest, Optional<AtlassianCloudEmailCache> cloudEmails, JiraCache cache,
            JiraProject project, int sleepBetweenFilesMs, IJiraIterationCallback callback,
            AtlassianSearchConfiguration config, SearchFilterCommon searchCommon, SearchFolderState progress) {
        super(sleepBetweenFilesMs, searchCommon, progress);
        this.rest = rest;
        this.cache = cache;
        this.project = project;
        this.callback = callback;
        this.config = config;
        this.optCloudEmails = cloudEmails;
    }

    @Override
    public String getLoggingName() {
        // Names the search thread and the log lines.
        return project.getName();
    }

    @Override
    public void run() {
        try {
            // a project finished in an earlier run of a resumed search is not searched again
            if (searchState.isComplete()) {
                LOG.log(Level.INFO, "Already processed, skipping project {0}", getLoggingName());
                return;
            }
            // The thread is renamed so the logs and thread dumps show which project it searches.
            Thread.currentThread().setName("Search Jira project " + getLoggingName());
            LOG.log(Level.INFO, "Start search of {0}", getLoggingName());
            // Fetched once and shared by every item of the project; a server error there yields an
            // empty set and the search goes on.
            Set<FilePermission> permissions = getPermissions(project.getKey());
            // Ordering by key keeps the order of issues fixed from one page to the next.
            String jql = "project = \"" + project.getKey() + "\" order by key";
            // An empty Optional asks for the first page, and each later call is given the previous
            // page; the loop relies on an empty answer once no pages remain.
            Optional<JSONObject> page = rest.search(jql, Optional.empty());
            while (page.isPresent() && !stop) {
                JSONArray issues = page.get().optJSONArray("issues");
                // A page without an "issues" array is skipped; stop is checked before each issue,
                // so a stop request takes effect between issues.
                for (int i = 0; issues != null && i < issues.length() && !stop; i++) {
                    processIssue(issues.getJSONObject(i), permissions);
                    // The inherited pause follows every issue, whatever it held.
                    sleepBetweenFiles();
                }
                page = rest.search(jql, page);
            }
            // Reached also after a stop; processWorkflows then still reads the workflow list but
            // returns before handing any over.
            if (config.isSearchJiraWorkflows()) {
                processWorkflows(permissions);
            }
            // only a full pass counts as finished, so a stopped search takes the project up again
            if (!stop) {
                searchState.setFolderSearchFinished(true);
            }
            // Logged also when the search was stopped.
            LOG.log(Level.INFO, "Finished search of {0}", getLoggingName());
        } catch (NoAtlassianConnectionException e) {
            // A lost connection marks the project unfinished and tells the callback, so a resumed
            // search takes it up again.
            searchState.setFolderSearchFinished(false);
            callback.onNoCloudConnection(e.getMessage());
        } catch (FiveHundredException ex) {
            // A server error ends this project's search without marking it finished.
            callback.onServerFiveHundred(project.getKey(), "fetching issues " + ex.getMessage(), AREA);
        }
    }

    private Set<FilePermission> getPermissions(String projectKey) throws NoAtlassianConnectionException {
        try {
            // The key goes in as a supplier; server errors are reported against the key here,
            // while connection loss still reaches run.
            return JiraUserGroupSpaceCache.getPermissionsForProject(() -> projectKey, optCloudEmails, rest);
        } catch (FiveHundredException ex) {
            callback.onServerFiveHundred(projectKey, ex.getMessage(), AREA);
            return new HashSet<>();
        }
    }

    /**
     * Hands over the issue's items whose dates pass the search's date filter.
     */
    private void processIssue(JSONObject json, Set<FilePermission> permissions) throws NoAtlassianConnectionException {
        Issue issue = new Issue(json);
        JSONObject fields = fieldsOf(json);
        JiraUser reporter = new JiraUser(objectOr(fields, "reporter"));
        Instant created = parseInstantOrNow(fields.optString("created"));
        Instant updated = parseInstantOrNow(fields.optString("updated"));
        // For example project ABC and issue ABC-7 give "ABC/ABC-7", the base path of every item of
        // this issue.
        String path = project.getKey() + "/" + issue.getKey();
        // Only the issue text depends on isSearchJiraIssues; comments, history and attachments
        // have their own switches and are searched even when the issue text is not.
        if (config.isSearchJiraIssues() && datesOK(updated, created)) {
            JiraFileInfo info = issueInfo(json, rest, permissions, path);
            // The issue text is never a file-name-only match.
            callback.callback(issue, info, reporter.getEmailOrUserName(), false, rest);
            // Within an issue only the text and the attachments add to the processed count;
            // comments and history are not counted.
            searchState.fileProcessed(info.getSize());
        }
        if (config.isSearchJiraComments()) {
            for (JSONObject c : comments(json)) {
                Instant commentCreated = parseInstantOrNow(c.optString("created"));
                // A comment without an "updated" date uses its created date instead.
                Instant commentUpdated = parseInstantOrNow(c.optString("updated", c.optString("created")));
                // The comments come from the issue JSON already read, so no call is made per
                // comment; stop is checked for each one.
                if (!stop && datesOK(commentUpdated, commentCreated)) {
                    JiraUser author = new JiraUser(objectOr(c, "author"));
                    callback.callback(issue, commentInfo(issue, c, rest, permissions, path), author.getEmailOrUserName(),
                            false, rest);
                }
            }
        }
        if (config.isSearchJiraHistory() && !stop) {
            Optional<JiraFileInfo> history = historyInfo(json, rest, permissions, path);
            // The history's modified date is its latest change, and the issue's created date
            // stands for its creation.
            if (history.isPresent() && datesOK(history.get().getFileDates().getModified(), created)) {
                // The history is reported under the reporter, not under whoever made the changes.
                callback.callback(issue, history.get(), reporter.getEmailOrUserName(), false, rest);
            }
        }
        if (config.isSearchJiraAttachments()) {
            JSONArray attachments = fields.optJSONArray("attachment");
            for (int i = 0; attachments != null && i < attachments.length() && !stop; i++) {
                processAttachment(issue, attachments.getJSONObject(i), permissions, path);
            }
        }
    }

    /**
     * The workflows the project uses, each as one item with no issue.
     */
    private void processWorkflows(Set<FilePermission> permissions)
            throws NoAtlassianConnectionException, FiveHundredException {
        // All workflows of the site are read first, then each is kept only when its projects list
        // holds this project's key.
        for (JSONObject workflow : workflows(rest)) {
            if (stop) {
                return;
            }
            JSONArray projects = workflow.optJSONArray("projects");
            for (int p = 0; projects != null && p < projects.length(); p++) {
                if (projects.getJSONObject(p).optString("key").equals(project.getKey())) {
                    JiraFileInfo info = workflowInfo(workflow, rest, permissions, project.getKey());
                    FileDates dates = info.getFileDates();
                    // When the dates hold no created date, the modified date stands in for it.
                    if (datesOK(dates.getModified(), dates.getCreated().orElse(dates.getModified()))) {
                        callback.callback(null, info, "", false, rest);
                        searchState.fileProcessed(info.getSize());
                    }
                    // Stops at the first matching project entry, so a project listed twice gets
                    // the workflow once.
                    break;
                }
            }
        }
    }

    private void processAttachment(Issue issue, JSONObject attach, Set<FilePermission> permissions, String path)
            throws NoAtlassianConnectionException {
        // Only the created date of an attachment is read, so it serves as both modified and
        // created date for the filter.
        Instant created = parseInstantOrNow(attach.optString("created"));
        if (!datesOK(created, created)) {
            return;
        }
        String name = attach.optString("filename");
        // Counted before the name filters, so attachments the filters skip still add to the
        // processed total.
        searchState.fileProcessed(attach.optLong("size"));
        boolean onlyFileNames = false;
        // a name the extensions leave out is still reported when the file name patterns match it
        if (!extensionMatcher.matches(name)) {
            if (!filenamePatternMatcher.matches(name)) {
                return;
            }
            // The flag goes to the callback through justFilenameLogic together with the item.
            onlyFileNames = true;
        }
        try {
            // An empty answer from the cache means no item is handed over.
            Optional<JiraFileInfo> fi = cache.getFileInfo(attach, issue, path, extensionMatcher, rest, permissions, callback);
            if (!stop && fi.isPresent()) {
                JiraUser author = new JiraUser(objectOr(attach, "author"));
                callback.callback(issue, fi.get(), author.getEmailOrUserName(), justFilenameLogic(fi.get(), onlyFileNames), rest);
            }
        } catch (FiveHundredException ex) {
            // A server error on one attachment is reported under a path such as
            // "ABC/ABC-7/report.pdf", and the issue's other attachments go on.
            callback.onServerFiveHundred(path + "/" + name, ex.getMessage(), AREA);
        }
    }

    // ---- the items of an issue, shared with the real time monitor ----

    /**
     * The issue's text: its summary and its description (from its HTML form), linked to the issue.
     */
    public static JiraFileInfo issueInfo(JSONObject json, JiraRest rest, Set<FilePermission> permissions, String path) {
        Issue issue = new Issue(json);
        JSONObject fields = fieldsOf(json);
        JiraUser reporter = new JiraUser(objectOr(fields, "reporter"));
        String summary = fields.optString("summary");
        // Read from the rendered HTML form, not the raw field, then reduced to text; a missing
        // description gives "".
        String description = parseHtmlFields(objectOr(json, "renderedFields").optString("description"));
        FileDates dates = new FileDates(parseInstantOrNow(fields.optString("created")),
                parseInstantOrNow(fields.optString("updated")), null);
        // The first argument follows the confirm path forms JiraConfirmer splits, here the bare
        // issue key; the size is the summary's length plus the description's, e.g. 12 + 30 = 42.
        JiraFileInfo info = new JiraFileInfo(issue.getKey(), path, issue.getKey(), dates,
                summary.length() + description.length(), reporter.getEmailOrUserName(), reporter.getDisplayName(),
                MimeType.TEXT, permissions, reporter.getEmailOrUserName());
        String link = rest.getWebLink(issue.getKey());
        // Both sub-parts link to the issue's web page.
        info.addSubPart("summary", summary).setLink(link);
        info.addSubPart("description", description).setLink(link);
        return info;
    }

    /**
     * The issue's comments, each with its author, dates and body in HTML (the rendered form,
     * else the field's when it is text).
     */
    public static List<JSONObject> comments(JSONObject json) {
        List<JSONObject> ret = new ArrayList<>();
        // The two lists are never mixed: the raw field's list is used only when renderedFields
        // holds no comment list at all.
        JSONArray rendered = objectOr(objectOr(json, "renderedFields"), "comment").optJSONArray("comments");
        JSONArray arr = rendered != null ? rendered : objectOr(fieldsOf(json), "comment").optJSONArray("comments");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            ret.add(arr.getJSONObject(i));
        }
        return ret;
    }

    public static JiraFileInfo commentInfo(Issue issue, JSONObject comment, JiraRest rest,
            Set<FilePermission> permissions, String path) {
        JiraUser author = new JiraUser(objectOr(comment, "author"));
        String text = parseHtmlFields(comment.optString("body"));
        FileDates dates = new FileDates(parseInstantOrNow(comment.optString("created")),
                parseInstantOrNow(comment.optString("updated", comment.optString("created"))), null);
        // For example comment 10 on ABC-7 in project ABC gets the id "ABC-7/comment/10" and the
        // path "ABC/ABC-7 comment 10".
        JiraFileInfo info = new JiraFileInfo(issue.getKey() + "/comment/" + comment.optString("id"),
                path + " comment " + comment.optString("id"), issue.getKey(), dates, text.length(),
                author.getEmailOrUserName(), author.getDisplayName(), MimeType.TEXT, permissions,
                author.getEmailOrUserName());
        // The link opens the issue with the comment focused through the focusedCommentId
        // parameter.
        info.addSubPart("comment", text).setLink(rest.getWebLink(issue.getKey()) + "?focusedCommentId="
                + comment.optString("id"));
        return info;
    }

    /**
     * The issue's history as one text, a line per change ("field: from -> to"); empty when it has
     * none.
     */
    public static Optional<JiraFileInfo> historyInfo(JSONObject json, JiraRest rest, Set<FilePermission> permissions,
            String path) {
        Issue issue = new Issue(json);
        JSONArray histories = objectOr(json, "changelog").optJSONArray("histories");
        // A missing or empty changelog gives no item rather than an item with empty text.
        if (histories == null || histories.length() == 0) {
            return Optional.empty();
        }
        StringBuilder text = new StringBuilder();
        // Starts at the epoch so that any real change date replaces it; the latest change date
        // becomes the modified date, and an unreadable one counts as now.
        Instant last = Instant.EPOCH;
        for (int h = 0; h < histories.length(); h++) {
            JSONObject history = histories.getJSONObject(h);
            Instant when = parseInstantOrNow(history.optString("created"));
            last = when.isAfter(last) ? when : last;
            JSONArray items = history.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // For example a status change gives the line "status: Open -> Done".
                text.append(item.optString("field")).append(": ").append(item.optString("fromString"))
                        .append(" -> ").append(item.optString("toString")).append('\n');
            }
        }
        JiraUser reporter = new JiraUser(objectOr(fieldsOf(json), "reporter"));
        // The created date is the issue's own; the id "ABC-7/history" is the form JiraConfirmer
        // checks for.
        JiraFileInfo info = new JiraFileInfo(issue.getKey() + "/history", path + " history", issue.getKey(),
                new FileDates(parseInstantOrNow(fieldsOf(json).optString("created")), last, null), text.length(),
                reporter.getEmailOrUserName(), reporter.getDisplayName(), MimeType.TEXT, permissions,
                reporter.getEmailOrUserName());
        FileInfoSubPart part = info.addSubPart("history", text.toString());
        // The link opens the issue's change history tab.
        part.setLink(rest.getWebLink(issue.getKey()) + "?page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel");
        return Optional.of(info);
    }

    /**
     * The site's workflow with the id (as the confirm path of its item holds it), as
     * {@link #workflowInfo} gives it; empty when there is none such.
     */
    public static Optional<JiraFileInfo> findWorkflow(JiraRest rest, String projectKey, String workflowId)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Every workflow page is fetched before filtering; the first with a matching id is used,
        // and its item is built with empty permissions.
        return workflows(rest).stream().filter(w -> workflowId(w).equals(workflowId)).findFirst()
                .map(w -> workflowInfo(w, rest, Set.of(), projectKey));
    }

    /**
     * The site's workflows, every page of them.
     */
    private static List<JSONObject> workflows(JiraRest rest) throws NoAtlassianConnectionException, FiveHundredException {
        List<JSONObject> ret = new ArrayList<>();
        // An empty Optional asks for the first page; the loop ends once getWorkflows answers
        // empty.
        Optional<JSONObject> page = rest.getWorkflows(Optional.empty());
        while (page.isPresent()) {
            JSONArray values = page.get().optJSONArray("values");
            for (int i = 0; values != null && i < values.length(); i++) {
                ret.add(values.getJSONObject(i));
            }
            page = rest.getWorkflows(page);
        }
        return ret;
    }

    private static String workflowId(JSONObject workflow) {
        JSONObject id = objectOr(workflow, "id");
        // entityId is preferred, and a workflow without one falls back to its name, so the id part
        // of a confirm path can hold either.
        return id.optString("entityId", id.optString("name"));
    }

    /**
     * A workflow as one text: its name and description, a line per status and a line per
     * transition ("name: description"), linked to its page in Jira's administration.
     */
    static JiraFileInfo workflowInfo(JSONObject workflow, JiraRest rest, Set<FilePermission> permissions,
            String projectKey) {
        JSONObject id = objectOr(workflow, "id");
        String name = id.optString("name");
        // The text starts with a name line and a description line, e.g. "Bug flow\nFor bugs\n",
        // then one line per status, then one per transition.
        StringBuilder text = new StringBuilder(name).append('\n').append(workflow.optString("description")).append('\n');
        for (String list : new String[] {"statuses", "transitions"}) {
            JSONArray items = workflow.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                text.append(item.optString("name")).append(": ").append(item.optString("description")).append('\n');
            }
        }
        // A missing updated date falls back to the created date, and a missing or unreadable date
        // becomes now.
        FileDates dates = new FileDates(parseInstantOrNow(workflow.optString("created")),
                parseInstantOrNow(workflow.optString("updated", workflow.optString("created"))), null);
        // An id such as "ABC/workflow/10100"; the author fields stay empty, which is why
        // processWorkflows hands the item over with an empty e-mail.
        JiraFileInfo info = new JiraFileInfo(projectKey + "/workflow/" + workflowId(workflow),
                projectKey + " workflow " + name, name, dates, text.length(), "", "", MimeType.TEXT, permissions, "");
        // The name is URL-encoded as UTF-8 for the query, so "Bug flow" becomes "Bug+flow".
        info.addSubPart("workflow", text.toString()).setLink(rest.getHost()
                + "/secure/admin/workflows/ViewWorkflowSteps.jspa?workflowName=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        return info;
    }

    /**
     * Jira's dates ("2024-05-01T10:00:00.000+0000"); now for a missing or unreadable one.
     */
    public static Instant parseInstantOrNow(String str) {
        // A null or empty string, as well as one that fails to parse, gives the current instant,
        // so such a date reads as the moment of the search.
        if (str != null && !str.isEmpty()) {
            try {
                return OffsetDateTime.parse(str, JIRA_DATE_FORMAT).toInstant();
            } catch (DateTimeParseException ex) {
                LOG.log(Level.WARNING, "Failed to parse date {0} {1}", new Object[]{str, ex.getMessage()});
            }
        }
        return Instant.now();
    }

    static JSONObject fieldsOf(JSONObject issue) {
        return objectOr(issue, "fields");
    }

    /**
     * The object under the name, an empty one when there is none.
     */
    static JSONObject objectOr(JSONObject o, String name) {
        JSONObject ret = o.optJSONObject(name);
        // An empty object instead of null lets callers chain lookups such as
        // objectOr(objectOr(json, "renderedFields"), "comment") without null checks.
        return ret == null ? new JSONObject() : ret;
    }

    /**
     * The text of an HTML field: line and block ends become new lines, other tags go, and the
     * common entities are turned back into their characters, e.g. "a<br/>b &amp; c" gives
     * "a\nb & c". Text without tags comes back as it was.
     */
    public static String parseHtmlFields(String html) {
        if (html == null) {
            return "";
        }
        // Breaks are replaced before the tags are removed; the other order would drop them without
        // leaving a line end.
        String text = BREAKS.matcher(html).replaceAll("\n");
        text = TAGS.matcher(text).replaceAll("");
        // "&amp;" is decoded last so that "&amp;lt;" ends as the literal text "&lt;" rather than
        // "<"; strip then removes new lines left at either end.
        return text.replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&")
                .strip();
    }
}
