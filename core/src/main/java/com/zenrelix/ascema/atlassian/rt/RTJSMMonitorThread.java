/*
 * Polls Jira every 15 seconds for issues modified in the last minute and keeps only those whose
 * project is one of the service desks found at start. For each kept issue it reports, to the
 * callback, the request's fields, then each recent comment, then each recent matching attachment,
 * gated by the Atlassian search flags. recentlyProcessed is shared between the polling thread and
 * the event-bus handler. shouldProcess reads it to skip items already seen with the same or a
 * later time. handleActionChangingEvent writes a time 30 seconds ahead, which suppresses the
 * item's next check unless its modification is later than that mark. run registers on the event
 * bus before polling, and the stop flag is checked before each report and each poll.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.AtlassianMonitor;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JiraServiceManagementRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMCache;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.JSMConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachmentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDComment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDField;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDesk;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

/**
 * Monitors Jira Service Management for recently modified issues. Each issue is
 * handled completely, its fields, then its comments, then its attachments,
 * before moving on to the next one.
 */
@SuppressWarnings("UseSpecificCatch")
public class RTJSMMonitorThread extends BaseRTAtlassianMonitorThread
        implements IRTMonitorThread {

    private static final Logger LOG = Logger.getLogger(RTJSMMonitorThread.class.getName());

    /**
     * Item id to its last seen modification time, or to a suppression mark. Entries expire one
     * minute after being put, matching the one-minute window in shouldProcess. The map is
     * synchronized because both the polling thread and event-bus handlers write to it.
     */
    private final Map<String, Instant> recentlyProcessed;
    private final AtlassianSearchConfiguration config;
    private final JSMCache cache;
    private final IRTMonitorCallback callback;
    /**
     * Filled once in run from the service desks found there; used to drop issues of other Jira
     * projects.
     */
    private final Set<String> serviceManagementProjectIds = new HashSet<>();

    public RTJSMMonitorThread(Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt,
            RTSearchConfiguration config, JSMCache cache, IRTMonitorCallback cb) {
        super(config.getCommon(), cloudEmailCacheOpt);
        this.config = config.getAtlassian();
        this.cache = cache;
        callback = cb;
        recentlyProcessed = Collections.synchronizedMap(new PassiveExpiringMap<>(1, TimeUnit.MINUTES));
    }

    /**
     * Handle an event of a separating thread processing this jobs item, by
     * ignoring a certain timespan
     *
     * @param ev
     */
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        // Events from other areas are ignored.
        if (ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT))) {
            // Example: an event handled 10 seconds before a poll stores a mark 30 seconds ahead.
            // An item modified at the moment of the event is then not after that mark, so
            // shouldProcess skips it.
            Instant until = Instant.now().plus(30, ChronoUnit.SECONDS);
            LOG.log(Level.INFO, "ignore events on {0} until {1}",
                    new Object[]{ev.getItemId(), until});
            recentlyProcessed.put(ev.getItemId(), until);
        }
    }

    @Override
    public void run() {

        LOG.info("Start Jira Service Management monitor thread");
        // Registered before polling starts so events raised during the first poll already reach
        // the handler.
        EventBus.eventBus.register(this);

        try {
            try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement()) {

                // get service desk projects
                List<ServiceDesk> desks = rest.getAllServiceDesksIncludingMore();
                // Without any service desk, nothing would ever match, so the thread returns
                // without polling.
                if (desks.isEmpty()) {
                    Logger.getLogger(AtlassianMonitor.class.getName())
                            .log(Level.WARNING, "Failed to find any service desks for RT task");
                    return;
                }
                for (ServiceDesk desk : desks) {
                    LOG.log(Level.INFO, "Found ServiceManagement project {0}",
                            desk.getProjectName());
                    serviceManagementProjectIds.add(desk.getProjectId());
                }

                while (!stop) {
                    try {
                    Optional<IssueCollection> opt = rest.getJiraAPI().getIssuesModifiedInLastMinute();
                    // Runs its body at most once per poll: the update expression empties opt, and
                    // stop is checked before entering.
                    for (; opt.isPresent() && !stop; opt = Optional.empty()) {
                        IssueCollection issues = opt.get();
                        for (Issue issue : issues.getIssues()) {
                            if (serviceManagementProjectIds.contains(issue.getProject().getId())) {
                                LOG.log(Level.INFO, "Process {0}", issue.getKey());
                                processContent(issue, rest);
                            }
                        }
                    }
                    } catch (NoAtlassianConnectionException ex) {
                        // Connection and server errors end this poll only; they go to the callback
                        // and the loop sleeps and polls again.
                        callback.onNoCloudConnection(ex.getMessage());
                    } catch (FiveHundredException e) {
                        callback.onServerFiveHundred("", e.getMessage(),
                                NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));
                    }

                    // sleep and let the other threads do their job for a while.
                    try {
                        // wait 15 seconds then ask again
                        Thread.sleep(15 * 1000);
                    } catch (InterruptedException ex) {
                        // An interrupt only shortens the sleep; only stop ends the loop.
                        Logger.getLogger(RTJSMMonitorThread.class.getName()).log(Level.INFO, ex.getMessage());
                    }
                }
            }
        } catch (NoAtlassianConnectionException ex) {
            // Errors while creating the client or listing desks, or anything else thrown, end the
            // thread.
            callback.onNoCloudConnection(ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Exit with throwable {0}", t);
        }

        EventBus.eventBus.unregister(this);
        LOG.info("exit Jira monitor thread");
    }

    private void processContent(Issue issue, JiraServiceManagementRest rest)
            throws FiveHundredException, NoAtlassianConnectionException {
        String keyOrId = issue.getKey();
        // Falls back to the numeric id when the issue has no key.
        if (keyOrId == null || keyOrId.isEmpty()) {
            keyOrId = issue.getId();
        }
        Optional<SDRequest> reqOpt = rest.getRequestById(keyOrId);
        if (reqOpt.isEmpty()) {
            LOG.log(Level.WARNING, "no request for issue {0}", keyOrId);
            return;
        }

        SDRequest req = reqOpt.get();

        Optional<ServiceDesk> optDesk = rest.getServiceDeskByKey(req.getServiceDeskId());
        if (optDesk.isEmpty()) {
            LOG.log(Level.WARNING, "no service desk for issue {0}", req.getServiceDeskId());
            return;
        }
        ServiceDesk desk = optDesk.get();

        Instant ftCreated = req.getCreated().getInstant();
        // A missing or unparsable update time becomes now, which always falls inside
        // shouldProcess's one-minute window.
        Instant ftModify = parseInstantOrNow(issue.getUpdated());
        String link = req.getWebLink();
        String reporterName = req.getReporter().map(r -> r.getDisplayName()).orElse("");
        String reporterEmail = req.getReporter().map(r -> r.getEmailOrUserName()).orElse("");

        // Permissions are worked out once per issue and shared by the fields, comment and
        // attachment reports.
        Set<FilePermission> permissions = JiraServiceManagementRootFolderIterator
                .getPermissions(rest, cloudEmailCacheOpt, req, desk, callback);

        // The issue fields are tracked under the issue id, while comments and attachments below
        // are tracked under their own ids, so each can be reported separately.
        if (config.isSearchServiceDeskIssues() && shouldProcess(ftModify, req.getIssueId())) {

            FileDates issueFiledates = new FileDates(ftCreated, ftModify, null);

            // A request with no reporter is handled with an empty reporter name and email.
            JSMFileInfo info = new JSMFileInfo(reporterName
                    , reporterName
                    , new JSMConfirmInfo(req)
                    , desk.getKey() + "/" + req.getIssueKey()
                    , issueFiledates
                    , req.getFields().getSize(), req.getIssueKey(), MimeType.TEXT
                    , permissions, reporterEmail, false);

            // get all fields
            for (SDField val : req.getFields().getFields()) {
                // Only the description field goes through the HTML cleanup; other values are added
                // as they are. Every sub-part links to the request's web page.
                if (val.getFieldId().equals("description")) {
                    // is html, so clean up
                    String parsedVal = JiraRootFolderIterator.parseHtmlFields(val.getValue());

                    FileInfoSubPart fis = info.addSubPart(val.getLabel(), parsedVal);
                    fis.setLink(link);
                } else {
                    FileInfoSubPart fis = info.addSubPart(val.getLabel(), val.getValue());
                    fis.setLink(link);
                }
            }
            // Stopping here also skips the comments and attachments of this issue.
            if (stop) {
                return;
            }
            callback.callback(req, info, reporterEmail, false, rest);
        }

        if (config.isSearchServiceDeskComments()) {
            Optional<SDCommentCollection> optComments = rest.getComments(req.getIssueKey());

            if (optComments.isPresent()) {
                for (SDComment c : optComments.get().getComments()) {
                    Instant commentCreated = c.getCreated().getInstant();
                    // Comments are judged by creation time, so one created over a minute before
                    // the poll is skipped.
                    if (shouldProcess(c.getCreated().getInstant(), c.getId())) {

                        FileDates commentFiledates = new FileDates(commentCreated
                                , commentCreated, null);

                        String authorName = c.getAuthor().map(a -> a.getDisplayName()).orElse("");
                        JSMFileInfo info = new JSMFileInfo(authorName
                                , authorName
                                , new JSMConfirmInfo(c, req)
                                , desk.getKey() + "/" + req.getIssueKey() + " comment " + c.getId()
                                , commentFiledates
                                , c.getBody().length(), req.getIssueKey(), MimeType.TEXT
                                , permissions, reporterEmail, false);

                        // Each comment becomes its own report with one sub-part, labelled with the
                        // desk key, issue key and comment id.
                        FileInfoSubPart fis = info.addSubPart("comment", c.getBody());
                        fis.setLink(req.getWebLink());
                        if (stop) {
                            return;
                        }
                        callback.callback(req, info, reporterEmail, false, rest);
                    }
                }
            }
        }
        if (config.isSearchServiceDeskAttachments()) {
            Optional<SDAttachmentCollection> coll = rest.getAllAttachments(req.getIssueKey());
            // Without attachments there is nothing left to do for this issue.
            if (coll.isEmpty()) {
                return;
            }

            // any attachments? iterate over attachments
            for (SDAttachment attach : coll.get().getAttachments()) {
                if (shouldProcess(attach.getCreated().getInstant(), attach.getId())) {
                    String name = attach.getFilename();
                    boolean onlyFileNames = false;
                    // A name matching the extension filter is processed fully. Otherwise it must
                    // match the filename pattern and is reported by name only. A name matching
                    // neither is skipped.
                    if (!extensionMatcher.matches(name)) {
                        if (!filenamePatternMatcher.matches(name)) {
                            continue;
                        }
                        onlyFileNames = true;
                    }
                    try {
                        // The cache may return nothing, in which case no report is made for this
                        // attachment.
                        Optional<JSMFileInfo> fi = cache.getFileInfo(attach, desk.getKey()
                                + "/"
                                + req.getIssueKey(), req, extensionMatcher, rest, desk, permissions, callback);
                        if (!stop && fi.isPresent()) {
                            callback.callback(req, fi.get(), attach.getAuthor().map(a -> a.getEmailOrUserName()).orElse("")
                                    , justFilenameLogic(fi.get(), onlyFileNames), rest);
                        }
                    } catch (FiveHundredException ex) {
                        // Errors are reported per attachment, and the loop moves on to the next
                        // one.
                        callback.onUnprocessable(new UnprocessableFileException(attach.getFilename(), ex), attach.getContentUrl());
                    } catch (NoAtlassianConnectionException ex) {
                        callback.onNoCloudConnection(ex.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Z accepts offsets written without a colon, such as +0000, which ISO_OFFSET_DATE_TIME would
     * reject.
     */
    private static final DateTimeFormatter JIRA_DATE_FORMAT
            = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Null, empty and unparsable strings all yield the current time; only the unparsable case is
     * logged.
     */
    static Instant parseInstantOrNow(String str) {
        if (str != null && !str.isEmpty()) {
            try {
                return OffsetDateTime.parse(str, JIRA_DATE_FORMAT).toInstant();
            } catch (DateTimeParseException ex) {
                LOG.log(Level.WARNING, "Failed to parse date {0} {1}", new Object[]{str, ex.getMessage()});
            }
        }
        return Instant.now();
    }

    /**
     * An item last modified more than a minute ago is not processed. Otherwise
     * it is processed unless it was already seen with the same or a later
     * modification time. The modification time is remembered either way.
     *
     * @param newLastModified last modification time of the item
     * @param itemId id of the item
     * @return true if the item should be processed
     */
    boolean shouldProcess(Instant newLastModified, String itemId) {
        boolean ret = true;
        // Example: an item modified 90 seconds ago is skipped. One modified 30 seconds ago and not
        // in the map is processed. On the next poll the same time is not before the stored one, so
        // it is skipped.
        if (newLastModified.plus(1, ChronoUnit.MINUTES).isBefore(Instant.now())) {
            // item modified over a minute ago, so ignore
            ret = false;
        } else if (recentlyProcessed.containsKey(itemId)) {
            // process only if newer than the last known modification
            ret = recentlyProcessed.get(itemId).isBefore(newLastModified);
        }
        // Stored even when the item is skipped, so a suppression mark is replaced by the item's
        // own time after its first check.
        recentlyProcessed.put(itemId, newLastModified);
        return ret;
    }

}
