/*
 * Polls Confluence every 15 seconds for content changed in the last minute, and passes each
 * qualifying page, blog post, comment or attachment to the callback with its path, parent and file
 * details. run drives the loop and filters by space, then asks shouldProcess, which uses
 * recentlyProcessed to drop items already handed on; process then routes each item by its content
 * type. recentlyProcessed is shared with handleActionChangingEvent, which runs on the event bus's
 * pooled threads, so the map is synchronized. The thread registers with the bus when run starts
 * and unregisters when it ends, so action marks arrive only while polling.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceSpaceIterator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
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
import org.json.JSONObject;

/**
 * Watches Confluence for content changed while a real time protection job runs: every 15 seconds
 * it asks for the pages, blog posts, comments and attachments changed in the last minute and
 * hands on those of the chosen spaces and types to the callback.
 */
public class RTConfluenceMonitorThread extends BaseRTAtlassianMonitorThread implements IRTMonitorThread {

    private static final Logger LOG = Logger.getLogger(RTConfluenceMonitorThread.class.getName());

    private final WorkPackage workPack;
    private final ConfluencePermissionsUndoStore undoStore;
    private final ActionsPerformedStore performedStore;
    private final RTSearchConfiguration searchConfig;
    private final ConfluenceCache cache;
    private final IRTMonitorCallback callback;
    private final ConfluenceActionator actionator = new ConfluenceActionator();
    /**
     * A content's id to its last seen change, or to a time until which its changes are ignored;
     * each entry goes a minute after it is put, as the content asked for is a minute old at most.
     */
    private final Map<String, Instant> recentlyProcessed = Collections.synchronizedMap(
            new PassiveExpiringMap<>(1, TimeUnit.MINUTES));

    public RTConfluenceMonitorThread(WorkPackage wp, Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt,
            ConfluencePermissionsUndoStore undoStore, ActionsPerformedStore performedStore,
            RTSearchConfiguration searchConfig, ConfluenceCache cache, IRTMonitorCallback callback) {
        super(searchConfig.getCommon(), cloudEmailCacheOpt);
        this.workPack = wp;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
        this.searchConfig = searchConfig;
        this.cache = cache;
        this.callback = callback;
    }

    /**
     * Another thread acting on this job's content: its changes for the next 30 seconds are the
     * action's own, not a user's.
     */
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        if (ev.getArea().equals(ConfluenceSpaceIterator.AREA)) {
            // For example, an event at 12:00:00 stores 12:00:30, so a change stamped 12:00:10
            // fails the isBefore test in shouldProcess and is skipped, while one stamped 12:00:40
            // is handed on.
            recentlyProcessed.put(ev.getItemId(), Instant.now().plus(30, ChronoUnit.SECONDS));
        }
    }

    @Override
    public void run() {
        LOG.info("Start Confluence monitor thread");
        // Registering before the first poll lets action marks arrive before any change they would
        // explain is examined.
        EventBus.eventBus.register(this);
        AtlassianSearchConfiguration config = searchConfig.getAtlassian();
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            Set<String> spaceKeys = new HashSet<>();
            // When all spaces are searched, the set stays empty and the filter below never
            // consults it, because isSearchAllSpaces short-circuits first.
            for (AtlassianSpace s : config.isSearchAllSpaces() ? Set.<AtlassianSpace>of() : config.getSpecificSpaces()) {
                spaceKeys.add(s.getKey());
            }
            // Each pass asks for a one-minute window but runs every 15 seconds, so the same change
            // turns up in several polls, and shouldProcess drops the repeats.
            while (!stop) {
                try {
                for (JSONObject json : rest.getContentChangedInLastMinutes(1)) {
                    ConfluenceContent content = new ConfluenceContent(json);
                    // Checked for each item, so a stop request ends the pass without handing on
                    // the rest of the listing.
                    if (stop) {
                        break;
                    }
                    if ((config.isSearchAllSpaces() || spaceKeys.contains(content.getSpaceKey()))
                            && shouldProcess(content.getModified(), content.getId())) {
                        process(content, config, rest);
                    }
                }
                } catch (NoAtlassianConnectionException ex) {
                    // Connection and server errors end only this pass; the loop still sleeps and
                    // polls again.
                    callback.onNoCloudConnection(ex.getMessage());
                } catch (FiveHundredException ex) {
                    // The path is empty because the failure concerns the whole listing, not one
                    // item.
                    callback.onServerFiveHundred("", ex.getMessage(), ConfluenceSpaceIterator.AREA);
                }
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException ex) {
                    LOG.log(Level.INFO, ex.getMessage());
                }
            }
        } catch (NoAtlassianConnectionException ex) {
            // A missing connection that escapes the inner catch, such as one raised when obtaining
            // or closing the REST client, ends the thread.
            callback.onNoCloudConnection(ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Exit with exception {0}", ex.toString());
        }
        // Both catches fall through to here, so the thread unregisters whether the loop ended
        // normally or with one of these exceptions.
        EventBus.eventBus.unregister(this);
        LOG.info("exit Confluence monitor thread");
    }

    /**
     * Hands on the content when the configuration asks for its type; a comment or attachment
     * sits under its page or blog post.
     */
    private void process(ConfluenceContent content, AtlassianSearchConfiguration config, ConfluenceRestBase rest)
            throws NoAtlassianConnectionException {
        String type = content.getType();
        if (type.equals("page") || type.equals("blogpost")) {
            // A page or blog post is its own top-level parent, so its id fills both the first and
            // last places of ParentInfo and is also the id passed to the callback.
            if (type.equals("page") ? config.isSearchPages() : config.isSearchBlog()) {
                ParentInfo info = new ParentInfo(content.getId(), ConfluenceSpaceIterator.pathOf(content.getJson()),
                        ConfluenceSpaceIterator.parentIdOf(content.getJson()), content.getId());
                callback.callback(actionator, ConfluenceSpaceIterator.textInfo(content, info, rest), content,
                        content.getId(), false, rest);
            }
            // Pages and blog posts return here whether or not the configuration asks for them, so
            // they never reach the comment or attachment checks.
            return;
        }
        // A comment or attachment takes its path and parent id from its container, and childInfo
        // builds the item's own info under that parent.
        JSONObject container = content.getContainer();
        ParentInfo page = new ParentInfo(container.optString("id"), ConfluenceSpaceIterator.pathOf(container),
                ConfluenceSpaceIterator.parentIdOf(container), container.optString("id"));
        ParentInfo info = ConfluenceSpaceIterator.childInfo(content, page);
        if (type.equals("comment") && config.isSearchConfluenceComments()) {
            // The callback gets the container's id, not the comment's own id.
            callback.callback(actionator, ConfluenceSpaceIterator.textInfo(content, info, rest), content, page.id(),
                    false, rest);
        } else if (type.equals("attachment") && config.isSearchConfluenceAttachments()) {
            String name = content.getTitle();
            boolean onlyFileNames = false;
            // A name matching an extension is processed fully; one matching only a filename
            // pattern sets onlyFileNames; a name matching neither is dropped before any file
            // lookup.
            if (!extensionMatcher.matches(name)) {
                if (!filenamePatternMatcher.matches(name)) {
                    return;
                }
                onlyFileNames = true;
            }
            try {
                Optional<ConfluenceFileInfo> fi = cache.getFileInfo(content, info, extensionMatcher, rest, callback);
                // stop is checked again after the lookup, so nothing is handed on once stop is set
                // during it.
                if (!stop && fi.isPresent()) {
                    callback.callback(actionator, fi.get(), content, page.id(), justFilenameLogic(fi.get(), onlyFileNames), rest);
                }
            } catch (FiveHundredException ex) {
                // Caught here with the item's path, so a server error costs only this attachment,
                // and the rest of the pass goes on.
                callback.onServerFiveHundred(info.path(), ex.getMessage(), ConfluenceSpaceIterator.AREA);
            }
        }
    }

    /**
     * Content last changed over a minute ago is not handed on; nor is content already handed on
     * with this or a later change. The change is remembered either way.
     */
    boolean shouldProcess(Instant newLastModified, String itemId) {
        boolean ret = true;
        // For example, content modified at 10:00:00 and checked at 10:01:05 gives 10:01:00, which
        // is before now, so it is not handed on.
        if (newLastModified.plus(1, ChronoUnit.MINUTES).isBefore(Instant.now())) {
            ret = false;
        } else if (recentlyProcessed.containsKey(itemId)) {
            // The stored time must be strictly earlier: a repeat listing of a change at 10:00:00
            // is refused, while a new edit at 10:00:20 passes.
            ret = recentlyProcessed.get(itemId).isBefore(newLastModified);
        }
        // The put replaces a 30-second action mark with the change time, so later changes are
        // compared against the change itself; it also restarts the entry's minute of life.
        recentlyProcessed.put(itemId, newLastModified);
        return ret;
    }
}
