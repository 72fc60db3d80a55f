/*
 * Runs an Alfresco search job. run builds a REST client from the stored credentials, resolves the
 * enabled areas to root folder ids with getRoots, and submits one NodeIterator per root to the
 * base class's executor, then waits for all of them. Each iterator walks its tree depth first,
 * filters files by dates, extension and name pattern, gets parsed records from the cache and hands
 * them to handle, which sends the matches. Pause and resume state is kept per root under the
 * "alfresco" top level, so a later run skips folders and files already done.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * The search, retrieval and knowledge base jobs of an Alfresco agent: goes through the areas of
 * the repository the search's Alfresco configuration turns on (guest home, user homes, shared
 * files, IMAP attachments and home, each site's document library), downloads and parses each
 * document (through the agent's Alfresco cache) and matches it as the endpoint search does. Each
 * result carries the document's Share link, its owner, the Alfresco area, its node id to confirm
 * it by, and, when the search has actions, the node id the actions use.
 */
public class AlfrescoSearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(AlfrescoSearchJobRunner.class.getName());

    /**
     * Area tag given to every result that handle sends and to the server error reports from
     * failed.
     */
    public static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO);

    private final AlfrescoFileCache cache;
    private final AlfrescoSearchConfiguration config;

    /**
     * The job's command must be a SearchCommand, or the casts throw ClassCastException. config is
     * null when the search has no Alfresco configuration, and run reports that as a failure.
     */
    public AlfrescoSearchJobRunner(WorkPackage wp, AlfrescoFileCache cache, ActionsPerformedStore actionsStore) {
        super(wp, ((SearchCommand) wp.job().command()).getConfig().getCommonFilter());
        this.cache = cache;
        this.config = ((SearchCommand) job.command()).getConfig().getAlfresco();
    }

    /**
     * The folders to go through, by name: the fixed areas by their paths, each site's document
     * library by the sites API. An area the repository lacks is left out.
     */
    public static Map<String, String> getRoots(AlfrescoRest rest, AlfrescoSearchConfiguration config) throws IOException {
        // Insertion order is kept: the fixed areas come first in the order listed, then the sites
        // in the order the sites API returns them. Each map key also names the saved state of its
        // root.
        Map<String, String> roots = new LinkedHashMap<>();
        List<String> paths = new ArrayList<>();
        if (config.isSearchGuestHome()) {
            paths.add("/Guest Home");
        }
        if (config.isSearchUserHomes()) {
            paths.add("/User Homes");
        }
        if (config.isSearchShared()) {
            paths.add("/Shared");
        }
        if (config.isSearchImapAttachments()) {
            paths.add("/IMAP Attachments");
        }
        if (config.isSearchImapHome()) {
            paths.add("/IMAP Home");
        }
        for (String p : paths) {
            // Each enabled path costs one lookup. A 404 comes back as empty and is only logged,
            // while any other error propagates and fails the whole job.
            Optional<JSONObject> node = rest.getNodeByPath(p);
            if (node.isPresent()) {
                roots.put(p, node.get().getString("id"));
            } else {
                LOG.log(Level.INFO, "The repository has no {0}", p);
            }
        }
        if (config.isSearchSites()) {
            for (JSONObject site : rest.getSites()) {
                String id = site.getString("id");
                try {
                    // Site "finance" gives the key "/Sites/finance/documentLibrary". A non-2xx
                    // answer for one site skips just that site; other IOExceptions still
                    // propagate.
                    roots.put("/Sites/" + id + "/documentLibrary", rest.getDocumentLibraryId(id));
                } catch (AlfrescoRest.AlfrescoException ex) {
                    LOG.log(Level.INFO, "Site {0} has no document library: {1}", new Object[] {id, ex.getMessage()});
                }
            }
        }
        return roots;
    }

    @Override
    public void run() {
        notifyStart();
        try {
            Optional<CloudCredentials> cc = SettingsFile.getInstance().getCloudCredentials();
            // The return sits inside try, so the finally block still shuts the executor down.
            if (cc.isEmpty() || config == null) {
                notifyFailed(null, "No Alfresco credentials");
                return;
            }
            AlfrescoRest rest = new AlfrescoRest(cc.get());
            // All roots share one top-level state entry. Each iterator gets the folder state
            // stored under its root name, so a resumed job finds its place again.
            TopLevel top = searchState.addOrGetTopLevel("alfresco");
            List<Future<?>> running = new ArrayList<>();
            for (Map.Entry<String, String> root : getRoots(rest, config).entrySet()) {
                NodeIterator it = new NodeIterator(rest, root.getKey(), root.getValue(),
                        top.addOrGetRootFolder(root.getKey()));
                Future<?> f = executor.submit(it);
                running.add(f);
                // Also recorded in allJobs, pairing the future with the iterator as its
                // IStoppable.
                allJobs.add(Pair.<Future<?>, IStoppable>of(f, it));
            }
            // Waits in submission order. An exception thrown inside an iterator surfaces here as
            // an ExecutionException and fails the job.
            for (Future<?> f : running) {
                f.get();
            }
            notifyDone(null);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            notifyDone(null);
        } catch (CancellationException ex) {
            notifyDone(null);
        } catch (IOException | ExecutionException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Search " + job.getDisplayName() + " failed", ex);
            notifyFailed(null, String.valueOf(ex.getMessage()));
        } finally {
            // Runs after every outcome, interrupting any iterators still running.
            executor.shutdownNow();
        }
    }

    /**
     * Searches one document: sends its parts' text for a knowledge base search, else a result
     * for each part that matched.
     */
    void handle(AlfrescoRest rest, AlfrescoFileInfo fi, boolean onlyFileNames) {
        // a retrieval result carries the whole document, whichever of its parts matched
        sendCloudMatches(fi, AREA, "", fi.getNodeId(), () -> rest.getContent(fi.getNodeId()), onlyFileNames, false);
    }

    /**
     * Goes through one folder of the repository and every folder below it, keeping its place.
     */
    class NodeIterator extends BaseIterator implements Runnable {

        private final AlfrescoRest rest;
        private final String name;
        private final String rootId;

        NodeIterator(AlfrescoRest rest, String name, String rootId, SearchFolderState state) {
            // Takes the outer runner's delay between files and its common search settings,
            // together with the saved state for this root.
            super(AlfrescoSearchJobRunner.this.sleepBetweenFilesMs, AlfrescoSearchJobRunner.this.searchCommon, state);
            this.rest = rest;
            this.name = name;
            this.rootId = rootId;
        }

        @Override
        public String getLoggingName() {
            return name;
        }

        @Override
        public void run() {
            // A root finished in an earlier run is skipped entirely.
            if (searchState.isComplete()) {
                return;
            }
            walk(rootId, name);
            // Only a walk that was not stopped marks the root finished. A stopped root is walked
            // again next time, skipping what its state already records.
            if (!stop) {
                searchState.setFolderSearchFinished(true);
            }
        }

        /**
         * Recursion follows folder depth. A folder is marked done only after all its children were
         * handled without a stop, so a folder left halfway is listed again on resume, with its
         * finished files and subfolders skipped by their own state.
         */
        private void walk(String folderId, String folderPath) {
            // A done folder is skipped together with its whole subtree, since the folder is marked
            // done only after that subtree.
            if (searchState.isDone(folderId)) {
                return;
            }
            List<JSONObject> children;
            try {
                children = rest.getChildren(folderId);
            } catch (IOException ex) {
                // The folder is not marked done, so a later run tries it again.
                failed(folderPath, ex);
                return;
            }
            for (JSONObject child : children) {
                // Checked before each child, so a stop set by failed ends the walk at the next
                // node.
                if (stop) {
                    return;
                }
                // Nodes with neither isFolder nor isFile set are ignored.
                if (child.optBoolean("isFolder")) {
                    walk(child.getString("id"), folderPath + "/" + child.getString("name"));
                } else if (child.optBoolean("isFile")) {
                    visit(child);
                }
            }
            if (!stop) {
                searchState.folderDone(folderId);
            }
        }

        private void visit(JSONObject node) {
            String id = node.getString("id");
            String fileName = node.getString("name");
            // createdAt falls back to modifiedAt when it is absent; datesOK receives the modified
            // time first.
            if (searchState.isDone(id) || !datesOK(AlfrescoRest.time(node.getString("modifiedAt")),
                    AlfrescoRest.time(node.optString("createdAt", node.getString("modifiedAt"))))) {
                return;
            }
            boolean onlyFileNames = false;
            // A file whose extension is not searched may still match on its name alone. In that
            // case onlyFileNames is set, so the cache is asked not to download or parse it. A file
            // matching neither test is skipped and is not recorded as processed.
            if (!extensionMatcher.matches(fileName)) {
                if (!filenamePatternMatcher.matches(fileName)) {
                    return;
                }
                onlyFileNames = true;
            }
            try {
                AlfrescoFileInfo fi = cache.getFileInfo(rest, node, !onlyFileNames, AlfrescoSearchJobRunner.this);
                // justFilenameLogic decides the final name-only flag from the returned record.
                handle(rest, fi, justFilenameLogic(fi, onlyFileNames));
            } catch (IOException ex) {
                // A failing file goes to failed. It is still recorded as processed below unless
                // failed set stop, so it is not retried on resume.
                failed(AlfrescoFileCache.path(node), ex);
            }
            if (!stop) {
                // The size comes from content.sizeInBytes, and is 0 when the node has no content
                // object.
                searchState.fileProcessed(id, node.has("content")
                        ? node.getJSONObject("content").optLong("sizeInBytes", 0) : 0);
                sleepBetweenFiles();
            }
        }

        /**
         * A server error is logged on the manager; a lost repository stops the job.
         */
        private void failed(String path, IOException ex) {
            // The order of the tests matters. A 5xx is reported to the manager and the walk
            // continues. Any other status except 401, such as 403 or 404, is only logged. A 401,
            // or an IOException with no status such as a network failure or a bad address, sets
            // stop and reports a lost connection.
            if (ex instanceof AlfrescoRest.AlfrescoException ae && ae.getStatus() >= 500) {
                onServerFiveHundred(path, ex.getMessage(), AREA);
            } else if (ex instanceof AlfrescoRest.AlfrescoException ae && ae.getStatus() != 401) {
                LOG.log(Level.INFO, "Cannot read {0}: {1}", new Object[] {path, ex.getMessage()});
            } else {
                stop = true;
                onNoCloudConnection(ex.getMessage());
            }
        }
    }
}
