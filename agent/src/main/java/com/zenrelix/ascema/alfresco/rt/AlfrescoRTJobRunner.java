/*
 * Polls the repository every POLL_MS milliseconds for nodes modified since a moving timestamp and
 * hands each node that lies under a watched area to the inner Checker, which filters by name and
 * sends the matches it finds. The watched area paths are resolved once before the loop starts. The
 * run loop and stopJob share pollLock: the loop waits on it between polls, and stopJob notifies it
 * so a stop ends the wait early instead of waiting out the interval. The timestamp starts when the
 * job starts, so only changes made after that are seen.
 */
package com.zenrelix.ascema.alfresco.rt;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoRest;
import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoSearchJobRunner;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.BaseRTMonitor;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The real time protection job of an Alfresco agent: polls the repository for documents modified
 * since the last poll, and matches those in the areas the job's Alfresco configuration turns on as
 * the search does. Runs until stopped.
 */
public class AlfrescoRTJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(AlfrescoRTJobRunner.class.getName());

    /**
     * Pause between polls in milliseconds; the wait in run can end sooner when stopJob notifies
     * pollLock.
     */
    static final long POLL_MS = 5000;

    private final AlfrescoFileCache cache;
    private final AlfrescoSearchConfiguration config;
    /**
     * Monitor that run waits on between polls and that stopJob notifies, so both must synchronize
     * on this same object.
     */
    private final Object pollLock = new Object();

    public AlfrescoRTJobRunner(WorkPackage wp, AlfrescoFileCache cache, ActionsPerformedStore actionsStore) {
        // The cast requires the work package's command to be an RTCommand, or construction throws
        // ClassCastException; its common settings go to the base class.
        super(wp, ((RTCommand) wp.job().command()).getConfig().getCommon());
        this.cache = cache;
        // May be null; run checks for this and reports failure before polling.
        this.config = ((RTCommand) job.command()).getConfig().getAlfresco();
    }

    @Override
    public void stopJob(StopReason reason, String info) {
        super.stopJob(reason, info);
        // super.stopJob runs first, and run re-checks isStopped under this lock before waiting, so
        // a stop either wakes a wait already under way or is seen before a new one starts.
        synchronized (pollLock) {
            pollLock.notifyAll();
        }
    }

    @Override
    public void run() {
        Optional<CloudCredentials> cc = SettingsFile.getInstance().getCloudCredentials();
        if (cc.isEmpty() || config == null) {
            notifyFailed(null, "No Alfresco credentials");
            return;
        }
        AlfrescoRest rest = new AlfrescoRest(cc.get());
        // Starts at the current instant, so documents changed before the job started are never
        // reported.
        Instant since = Instant.now();
        List<String> areas;
        try {
            // Resolved only once; if this lookup fails the job reports unavailable and ends
            // without ever calling notifyStart.
            areas = areaPaths(rest);
        } catch (IOException ex) {
            notifyUnavailable(null, ex.getMessage());
            return;
        }
        notifyStart();
        Checker checker = new Checker();
        while (!isStopped()) {
            try {
                // Instant.toString gives the ISO-8601 form, for example 2024-01-01T10:00:00Z.
                for (JSONObject node : rest.getModifiedSince(since.toString())) {
                    if (isStopped()) {
                        break;
                    }
                    Instant modified = AlfrescoRest.time(node.getString("modifiedAt"));
                    String path = AlfrescoFileCache.path(node);
                    // The trailing "/" keeps area "/Sites/hr" from matching "/Sites/hrx/a.doc" and
                    // leaves out the area's own node.
                    if (areas.stream().anyMatch(a -> path.startsWith(a + "/"))) {
                        checker.check(rest, node);
                    }
                    // passed only once checked, so a document whose download failed is polled again
                    if (modified.isAfter(since)) {
                        since = modified;
                    }
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Alfresco poll failed: {0}", ex.getMessage());
            }
            synchronized (pollLock) {
                // Re-checked under the lock so that a stop arriving between the poll and the wait
                // does not cost a full POLL_MS.
                if (!isStopped()) {
                    try {
                        pollLock.wait(POLL_MS);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag for the caller and ends the job at once.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        executor.shutdownNow();
    }

    /**
     * The repository paths of the areas watched.
     */
    private List<String> areaPaths(AlfrescoRest rest) throws IOException {
        List<String> ret = new ArrayList<>();
        // getRoots gives node ids as its map values; each one is fetched and turned into a
        // repository path.
        for (String id : AlfrescoSearchJobRunner.getRoots(rest, config).values()) {
            ret.add(AlfrescoFileCache.path(rest.getNode(id)));
        }
        return ret;
    }

    /**
     * Lets through the documents the job looks into, by extension and file name pattern, and
     * sends their matches.
     */
    private class Checker extends BaseRTMonitor {

        Checker() {
            super(AlfrescoRTJobRunner.this.searchCommon);
        }

        void check(AlfrescoRest rest, JSONObject node) throws IOException {
            String name = node.getString("name");
            // A name matching an extension is read in full; a name matching only a file name
            // pattern is checked by name alone, and a name matching neither is skipped.
            boolean onlyFileNames = false;
            if (!extensionMatcher.matches(name)) {
                if (!filenamePatternMatcher.matches(name)) {
                    return;
                }
                onlyFileNames = true;
            }
            // The third argument is true only when the extension matched, which marks whether the
            // document's content is wanted.
            AlfrescoFileInfo fi = cache.getFileInfo(rest, node, !onlyFileNames, AlfrescoRTJobRunner.this);
            LOG.log(Level.INFO, "Changed in Alfresco: {0}", fi.getPath());
            for (SearchResult res : getMatches(null, fi, AlfrescoSearchJobRunner.AREA, "",
                    justFilenameLogic(fi, onlyFileNames))) {
                // When the area supports it, the node id is stored on the result so a later action
                // can find the document.
                if (shouldSetActionableId(AlfrescoSearchJobRunner.AREA)) {
                    res.setActionableId(fi.getNodeId());
                }
                sendResult(res);
            }
        }
    }
}
