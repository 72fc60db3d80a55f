/*
 * Polls Jira every 15 seconds for issues changed in the last minute, and for each issue in a
 * chosen project fetches its details and hands on its text, comments and attachments, as the
 * configuration asks. run drives the loop and the project filter; processIssue looks up the
 * project's permissions once per issue and checks each part separately through shouldProcess,
 * keyed by the issue id or by the issue id plus a comment or attachment id. recentlyProcessed is
 * shared with handleActionChangingEvent, which is called on the event bus's pooled threads while
 * run has the thread registered, so the map is synchronized.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches Jira for issues changed while a real time protection job runs: every 15 seconds it asks
 * for the issues changed in the last minute and hands on those of the chosen projects (their
 * text, new comments and new attachments, as the configuration asks) to the callback.
 */
public class RTJiraMonitorThread extends BaseRTAtlassianMonitorThread implements IRTMonitorThread {

    private static final Logger LOG = Logger.getLogger(RTJiraMonitorThread.class.getName());
    /**
     * The area an action event must carry to count here, and the area reported with server errors.
     */
    private static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA);

    private final AtlassianSearchConfiguration config;
    private final JiraCache cache;
    private final IRTMonitorCallback callback;
    /**
     * An item's id to its last seen change, or to a time until which its changes are ignored;
     * each entry goes a minute after it is put, as the issues asked for are a minute old at most.
     */
    private final Map<String, Instant> recentlyProcessed;

    public RTJiraMonitorThread(Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt, RTSearchConfiguration searchConfig,
            JiraCache cache, IRTMonitorCallback callback) {
        super(searchConfig.getCommon(), cloudEmailCacheOpt);
        this.config = searchConfig.getAtlassian();
        this.cache = cache;
        this.callback = callback;
        // The minute counts from each put, so an entry put again lives another full minute.
        recentlyProcessed = Collections.synchronizedMap(new PassiveExpiringMap<>(1, TimeUnit.MINUTES));
    }

    /**
     * Another thread acting on one of this job's issues: its changes for the next 30 seconds are
     * the action's own, not a user's.
     */
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        if (ev.getArea().equals(AREA)) {
            // The item id must match the key shouldProcess is given: the issue id, or for example
            // "10001/comment/5" for a comment. A mark set at 12:00:00 hides changes stamped up to
            // 12:00:30.
            recentlyProcessed.put(ev.getItemId(), Instant.now().plus(30, ChronoUnit.SECONDS));
        }
    }

    @Override
    public void run() {
        LOG.info("Start Jira monitor thread");
        EventBus.eventBus.register(this);
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            Set<String> projectKeys = new HashSet<>();
            // When all projects are searched, the set stays empty and the filter below never
            // consults it.
            if (!config.isSearchAllProjects()) {
                for (JiraProject p : config.getSpecificProjects()) {
                    projectKeys.add(p.getKey());
                }
            }
            while (!stop) {
                try {
                // An empty result means nothing is examined this pass.
                Optional<IssueCollection> opt = rest.getIssuesModifiedInLastMinute();
                if (opt.isPresent()) {
                    for (Issue issue : opt.get().getIssues()) {
                        if (stop) {
                            // Checked for each issue, so a stop request ends the pass early.
                            break;
                        }
                        if (config.isSearchAllProjects() || projectKeys.contains(issue.getProject().getKey())) {
                            // The listed issue supplies only its key and project; processIssue
                            // fetches the full details itself.
                            processIssue(issue, rest);
                        }
                    }
                }
                } catch (NoAtlassianConnectionException ex) {
                    // Connection and server errors end only this pass; the loop sleeps and polls
                    // again.
                    callback.onNoCloudConnection(ex.getMessage());
                } catch (FiveHundredException ex) {
                    // The path is empty because the failure concerns the whole listing, not one
                    // issue.
                    callback.onServerFiveHundred("", ex.getMessage(), AREA);
                }
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException ex) {
                    // An interrupt does not end the thread; only stop does.
                    LOG.log(Level.INFO, ex.getMessage());
                }
            }
        } catch (NoAtlassianConnectionException ex) {
            // A missing connection that escapes the inner catch, such as one raised when obtaining
            // or closing the client, ends the thread.
            callback.onNoCloudConnection(ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Exit with exception {0}", ex.toString());
        }
        // Both catches fall through to here, so the thread unregisters after either exception.
        EventBus.eventBus.unregister(this);
        LOG.info("exit Jira monitor thread");
    }

    private void processIssue(Issue changed, JiraRest rest) throws NoAtlassianConnectionException, FiveHundredException {
        Optional<JSONObject> opt = rest.getIssueDetails(changed.getKey());
        // Details that cannot be fetched skip the issue quietly, with no callback.
        if (opt.isEmpty()) {
            return;
        }
        JSONObject json = opt.get();
        Issue issue = new Issue(json);
        // For example, project ABC and issue ABC-12 give "ABC/ABC-12", shared by the issue, its
        // comments and its attachments.
        String path = issue.getProject().getKey() + "/" + issue.getKey();
        // Fetched once and shared by all three sections below, even when none of them hands
        // anything on.
        Set<FilePermission> permissions = JiraUserGroupSpaceCache.getPermissionsForProject(issue.getProject(),
                cloudEmailCacheOpt, rest);
        // When issue text is not searched, shouldProcess is never called, so the issue id is not
        // recorded.
        if (config.isSearchJiraIssues()
                && shouldProcess(JiraRootFolderIterator.parseInstantOrNow(issue.getUpdated()), issue.getId())) {
            JiraFileInfo info = JiraRootFolderIterator.issueInfo(json, rest, permissions, path);
            // Checked after the info is built, so nothing is handed on once stop is set meanwhile.
            if (stop) {
                return;
            }
            callback.callback(issue, info, info.getTopLevelEmailAddress(), false, rest);
        }
        if (config.isSearchJiraComments()) {
            for (JSONObject c : JiraRootFolderIterator.comments(json)) {
                // An unedited comment has no "updated" value, so its "created" time is used
                // instead.
                Instant changedAt = JiraRootFolderIterator.parseInstantOrNow(c.optString("updated", c.optString("created")));
                // Every comment is examined on each change to the issue; old ones fail the
                // one-minute test, and the distinct key stops a comment and its issue from
                // suppressing each other.
                if (shouldProcess(changedAt, issue.getId() + "/comment/" + c.optString("id"))) {
                    JiraFileInfo info = JiraRootFolderIterator.commentInfo(issue, c, rest, permissions, path);
                    if (stop) {
                        return;
                    }
                    callback.callback(issue, info, info.getTopLevelEmailAddress(), false, rest);
                }
            }
        }
        if (config.isSearchJiraAttachments()) {
            JSONObject fields = json.optJSONObject("fields");
            // With no fields or no attachment array this is null, and the loop condition ends at
            // once; stop is also checked before each attachment.
            JSONArray attachments = fields == null ? null : fields.optJSONArray("attachment");
            for (int i = 0; attachments != null && i < attachments.length() && !stop; i++) {
                JSONObject attach = attachments.getJSONObject(i);
                String name = attach.optString("filename");
                // Only the creation time is used, so an attachment is handed on once, when it is
                // new, under a key such as "10001/attachment/7".
                if (!shouldProcess(JiraRootFolderIterator.parseInstantOrNow(attach.optString("created")),
                        issue.getId() + "/attachment/" + attach.optString("id"))) {
                    continue;
                }
                boolean onlyFileNames = false;
                // A name matching an extension is processed fully; one matching only a filename
                // pattern sets onlyFileNames; a name matching neither is skipped before any file
                // lookup.
                if (!extensionMatcher.matches(name)) {
                    if (!filenamePatternMatcher.matches(name)) {
                        continue;
                    }
                    onlyFileNames = true;
                }
                try {
                    Optional<JiraFileInfo> fi = cache.getFileInfo(attach, issue, path, extensionMatcher, rest,
                            permissions, callback);
                    // stop is checked again after the lookup, so nothing is handed on once stop is
                    // set during it.
                    if (!stop && fi.isPresent()) {
                        JSONObject author = attach.optJSONObject("author");
                        // The attachment's author is named rather than the issue's; a missing
                        // author gives an empty object to JiraUser.
                        callback.callback(issue, fi.get(), new JiraUser(author == null ? new JSONObject() : author)
                                .getEmailOrUserName(), justFilenameLogic(fi.get(), onlyFileNames), rest);
                    }
                } catch (FiveHundredException ex) {
                    // A server error here is reported as an unprocessable file with the
                    // attachment's content field, and the loop goes on to the next attachment.
                    callback.onUnprocessable(new UnprocessableFileException(name, ex), attach.optString("content"));
                }
            }
        }
    }

    /**
     * An item last changed over a minute ago is not handed on; nor is one already handed on with
     * this or a later change. The change is remembered either way.
     */
    boolean shouldProcess(Instant newLastModified, String itemId) {
        boolean ret = true;
        // For example, an item changed at 10:00:00 and checked at 10:01:05 gives 10:01:00, which
        // is before now, so it is refused.
        if (newLastModified.plus(1, ChronoUnit.MINUTES).isBefore(Instant.now())) {
            ret = false;
        } else if (recentlyProcessed.containsKey(itemId)) {
            // A strictly later change passes: a repeat listing of the same time is refused, and so
            // is any time at or before an action's 30-second mark.
            ret = recentlyProcessed.get(itemId).isBefore(newLastModified);
        }
        // The put overwrites an action mark with the change time and restarts the entry's minute
        // of life.
        recentlyProcessed.put(itemId, newLastModified);
        return ret;
    }
}
