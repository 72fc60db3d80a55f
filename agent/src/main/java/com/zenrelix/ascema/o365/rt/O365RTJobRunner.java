/*
 * Runs real time protection for Microsoft 365. A Poller thread first reads each chosen user's
 * OneDrive and inbox delta query to its end. Every POLL_MS it then rereads each feed from its
 * stored delta link and hands each changed entry to changed, which builds file infos, matches them
 * and sends the results. While the poller runs, the runner is registered on the event bus, so ids
 * from ActionChangingEvent land in the shared changing set, which the poller reads and clears.
 * Each feed keeps its link from one round to the next.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.CloudFileInfo;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.BaseRTSearchJobRunner;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.o365.jobrunner.O365Monitor;
import com.zenrelix.ascema.o365.jobrunner.O365SearchJobRunner;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest.GraphException;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The real time protection job runner of a Microsoft 365 agent: polls the change feeds (delta
 * queries) of all or the chosen users' OneDrive and inbox every few seconds and matches each file
 * or message (with its attachments) that changed, sending what matches. Changes the agent's own
 * actions make are not matched again. Other areas have no change feed polled yet.
 */
public class O365RTJobRunner extends BaseRTSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(O365RTJobRunner.class.getName());
    /**
     * How long the poller waits between two looks at the change feeds.
     */
    static final long POLL_MS = 5000;

    private final O365FileCache cache;
    private final O365SearchConfiguration config;
    private final ExtensionMatcher extensionMatcher;
    /**
     * Items an action is changing, left alone by the next poll.
     */
    private final Set<String> changing = ConcurrentHashMap.newKeySet();

    public O365RTJobRunner(WorkPackage wp, O365FileCache cache, ActionsPerformedStore actionsStore, O365PermissionUndoStore permissionsUndoStore) {
        super(wp);
        this.cache = cache;
        // The config and the extension matcher come from search settings the base class holds. The
        // matcher is used both to build file infos and to set the flag passed to matching.
        this.config = searchConfig.getO365();
        this.extensionMatcher = new ExtensionMatcher(searchCommon.isAllFileExtensions(), searchCommon.getExtensions());
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> creds = O365Monitor.getCurrentCredentials();
        // Without credentials the run ends as failed here, before the event bus registration, so
        // neither the finally block nor notifyDone is reached.
        if (creds.isEmpty()) {
            notifyFailed(null, "No Microsoft 365 credentials set");
            return;
        }
        // With neither drives nor mail chosen the poller still runs, but it builds no feeds, so it
        // only sleeps until it is stopped.
        if (!config.isSearchDrives() && !config.isSearchMail()) {
            LOG.warning("Real time protection watches OneDrive and Outlook mail only; nothing to watch");
        }
        // Registering before the poller starts lets onActionChanging record items from the first
        // round on. The finally block unregisters even when waiting throws, so a finished runner
        // no longer collects ids.
        EventBus.eventBus.register(this);
        try {
            runRTThread(new Poller(creds.get()));
            waitForCompletion();
        } finally {
            EventBus.eventBus.unregister(this);
        }
        notifyDone(null);
    }

    @Subscribe
    void onActionChanging(ActionChangingEvent ev) {
        // Each event covers one sighting of the item. changed removes the id the first time the
        // item shows up in a feed, so the change the action caused is skipped once and later
        // changes are matched again. An id whose item never shows up stays in the set.
        changing.add(ev.getItemId());
    }

    /**
     * A change feed followed: a user's drive (by its id) or inbox (by the user's Graph path), and
     * where it has got to.
     */
    private static final class Feed {

        /**
         * When drive is true, id is the drive id used in the drive delta path; otherwise id is the
         * user's Graph path used for the inbox delta. owner names the user in paths, results and
         * logs.
         */
        final boolean drive;
        final String id;
        final String owner;
        /**
         * The delta link to read next. It is replaced after each round that ends on a page
         * carrying a delta link.
         */
        String link;

        Feed(boolean drive, String id, String owner, String link) {
            this.drive = drive;
            this.id = id;
            this.owner = owner;
            this.link = link;
        }
    }

    /**
     * Follows the chosen users' drive and inbox change feeds from now on.
     */
    private class Poller implements IRTMonitorThread {

        private final CloudCredentials credentials;
        private volatile boolean stopped = false;

        Poller(CloudCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public void stop(StopReason reason, String info) {
            // This only sets the flag. The loop sees it after its current sleep, and item handling
            // checks it between the items of a page.
            stopped = true;
        }

        @Override
        public void run() {
            try (GraphRest rest = new GraphRest(credentials)) {
                List<Feed> feeds = new ArrayList<>();
                for (JSONObject user : O365SearchJobRunner.chosenUsers(rest, config).values()) {
                    String owner = O365SearchJobRunner.email(user);
                    String userPath = "/users/" + user.getString("id");
                    try {
                        if (config.isSearchDrives()) {
                            String driveId = rest.get(userPath + "/drive").getString("id");
                            // endOf starts each feed at the current end of its delta query, so
                            // items that already exist are not reported as changes.
                            feeds.add(new Feed(true, driveId, owner, endOf(rest, "/drives/" + driveId + "/root/delta")));
                        }
                        if (config.isSearchMail()) {
                            feeds.add(new Feed(false, userPath, owner, endOf(rest, userPath + "/mailFolders/inbox/messages/delta")));
                        }
                    } catch (GraphException ex) {
                        // A lost connection ends the whole poller through the outer catch. Any
                        // other Graph error skips the rest of this user's feeds but keeps those
                        // already added: a drive feed stays when the inbox query then fails.
                        if (ex.isNoConnection()) {
                            throw ex;
                        }
                        LOG.log(Level.INFO, "Not all watched for {0}: {1}", new Object[]{owner, ex.getMessage()});
                    }
                }
                while (!stopped && !isStopped()) {
                    // Sleeping before each round means the first look at the feeds comes POLL_MS
                    // (5 s) after the feeds were set up.
                    Thread.sleep(POLL_MS);
                    for (Feed feed : feeds) {
                        try {
                            JSONObject last = rest.forEachPage(feed.link, page -> {
                                JSONArray value = page.getJSONArray("value");
                                // Checking stopped per item lets a stop cut a large page short.
                                // The remaining pages of the round are still fetched, but their
                                // items are not handled.
                                for (int i = 0; i < value.length() && !stopped; i++) {
                                    changed(rest, feed, value.getJSONObject(i));
                                }
                            });
                            // Only the last page holds the new delta link. Without one, the old
                            // link is kept and read again next round.
                            feed.link = last.optString("@odata.deltaLink", feed.link);
                        } catch (GraphException ex) {
                            if (ex.isNoConnection()) {
                                throw ex;
                            }
                            // On an error the link is left as it was, so the next round rereads
                            // this feed from the same point, including items from pages already
                            // handled.
                            LOG.log(Level.INFO, "Cannot poll changes for {0}: {1}", new Object[]{feed.owner, ex.getMessage()});
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // The sleep was interrupted, so the interrupt flag is restored and the poller
                // ends.
                Thread.currentThread().interrupt();
            } catch (GraphException ex) {
                LOG.log(Level.WARNING, "Real time protection of Microsoft 365 stopped: {0}", ex.getMessage());
                // Only a lost connection is reported to the base class. Other errors that reach
                // here, such as while listing the chosen users, just end the poller with a
                // warning.
                if (ex.isNoConnection()) {
                    onNoCloudConnection(ex.getMessage());
                }
            }
        }

        /**
         * What is there now is not a change: the feed is followed from its end.
         */
        private String endOf(GraphRest rest, String delta) throws GraphException {
            // The consumer drops every page; only the delta link on the last page is kept.
            return rest.forEachPage(delta, page -> {
            }).getString("@odata.deltaLink");
        }

        private void changed(GraphRest rest, Feed feed, JSONObject item) {
            // Skipped here: removed or deleted entries, drive entries without a file facet (such
            // as folders), and items an action marked. The mark is removed only when the earlier
            // tests all pass, so a removed entry does not use up an item's mark.
            if (item.has("@removed") || item.has("deleted") || (feed.drive && !item.has("file"))
                    || changing.remove(item.getString("id"))) {
                return;
            }
            try {
                List<CloudFileInfo> items = new ArrayList<>();
                NamedArea area;
                if (feed.drive) {
                    area = NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE);
                    // A drive entry gives at most one file info. mailItems yields pairs, and only
                    // the left of each pair is matched.
                    O365SearchJobRunner.driveFileInfo(rest, cache, feed.id, item, feed.owner, feed.owner + "/OneDrive",
                            extensionMatcher, O365RTJobRunner.this).ifPresent(items::add);
                } else {
                    area = NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL);
                    O365SearchJobRunner.mailItems(rest, cache, feed.id, feed.owner, item, extensionMatcher,
                            O365RTJobRunner.this).forEach(p -> items.add(p.getLeft()));
                }
                // This is asked once per changed entry, since all its file infos share one area.
                // When true, every result of the entry gets the entry's Graph id as its actionable
                // id.
                boolean setId = shouldSetActionableId(area);
                for (CloudFileInfo fi : items) {
                    for (SearchResult res : getMatchesForRt(fi, area, feed.owner,
                            !fi.hasContent() || !fi.supportedMimeType(extensionMatcher))) {
                        if (setId) {
                            res.setActionableId(item.getString("id"));
                        }
                        sendResult(res);
                    }
                }
            } catch (Exception ex) {
                // A failure while checking one entry is logged, and the page goes on with its next
                // item.
                LOG.log(Level.WARNING, "Cannot check {0}: {1}", new Object[]{item.optString("id"), ex.getMessage()});
            }
        }
    }
}
