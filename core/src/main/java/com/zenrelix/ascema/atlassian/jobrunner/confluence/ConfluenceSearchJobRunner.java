/*
 * Runs the Confluence side of an Atlassian search. run opens one REST client and collects the
 * space keys, either every space or the configured ones for this host. It submits one
 * ConfluenceSpaceIterator per space to the executor and waits for all of them before the client
 * closes. Each iterator calls back into callback for every item. There the item is matched under
 * its author's e-mail, given its confirm path and actionable id, acted on when actions apply
 * automatically, and sent through the endpoint client.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The Confluence part of an Atlassian search: the chosen spaces' pages, blog posts, comments and
 * attachments, and their earlier versions when asked, one iterator per space, matched and sent as
 * the Jira search does, with the confirm path and the id of the page the actions apply to.
 */
public class ConfluenceSearchJobRunner extends BaseAtlassianSearchJobRunner implements IConfluenceIterationCallback {

    private static final Logger LOG = Logger.getLogger(ConfluenceSearchJobRunner.class.getName());

    /**
     * Holds one folder state per space key, so a resumed search can skip spaces already finished.
     */
    private final TopLevel topLevel;
    private final ConfluenceCache cache;
    private final ConfluencePermissionsUndoStore undoStore;
    private final ActionsPerformedStore performedStore;
    private final AtlassianSearchConfiguration config;
    /**
     * Filled only when a connect app configuration exists; it is then used to look up users'
     * e-mails.
     */
    private Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt = Optional.empty();

    public ConfluenceSearchJobRunner(WorkPackage wp, TopLevel topLevel, ConfluenceCache cache,
            ConfluencePermissionsUndoStore undoStore, ActionsPerformedStore performedStore) {
        super(wp);
        this.topLevel = topLevel;
        this.cache = cache;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
        // The job's command is assumed to be a SearchCommand carrying an Atlassian configuration.
        config = ((SearchCommand) job.command()).getConfig().getAtlassian();
        if (connectAppConfigOpt.isPresent()) {
            cloudEmailCacheOpt = Optional.of(AtlassianCloudEmailCache.getInstance(connectAppConfigOpt.get()));
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Confluence Search Runner " + job.getTaskInstanceId());
        LOG.info("Starting confluence search");
        // the client stays open until every space's iterator has finished with it
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            List<String> spaceKeys = new ArrayList<>();
            if (config.isSearchAllSpaces()) {
                for (Space s : UserGroupSpaceCache.getSpaces(rest)) {
                    spaceKeys.add(s.getKey());
                }
            } else {
                // only the spaces chosen for this connection's host
                for (AtlassianSpace s : config.getSpecificSpaces()) {
                    // A chosen space counts if its hostname equals either the credentials' host or
                    // the client's own host.
                    if (s.getHostname().equals(credentials.getHost()) || s.getHostname().equals(rest.getHost())) {
                        spaceKeys.add(s.getKey());
                    }
                }
            }
            LOG.log(Level.INFO, "Found {0} spaces", spaceKeys.size());
            for (String key : spaceKeys) {
                // Every iterator shares the one client and uses this runner as its callback. Each
                // gets the root folder state for its own space key.
                ConfluenceSpaceIterator iter = new ConfluenceSpaceIterator(rest, cache, key, sleepBetweenFilesMs, this,
                        config, searchCommon, topLevel.addOrGetRootFolder(key));
                allJobs.add(Pair.of(executor.submit(iter), iter));
            }
            // Futures are awaited in submission order; a failed or interrupted space is logged and
            // the remaining spaces are still awaited.
            allJobs.forEach(f -> {
                try {
                    f.getKey().get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
            });
            executor.shutdown();
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            // Reached when the client cannot connect. Executor shutdown is skipped and the
            // connection problem is reported instead.
            onNoCloudConnection(ex.getMessage());
        }
        LOG.info("Finished confluence search");
    }

    /**
     * Matches the content under its author's e-mail (else name) and sends its results, with the
     * confirm path, the id of the page to act on and the actions' outcome.
     */
    @Override
    public void callback(ConfluenceActionator actionator, ConfluenceFileInfo fi, IBaseConfluenceContent content,
            String actionableParentId, boolean onlySearchFileNamePatterns, ConfluenceRestBase rest) {
        // A knowledge base search sends an embedding per part and does no matching, actions or
        // result sending.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return;
        }
        User user = content.getLastModifiedBy(rest);
        // An anonymous author keeps its display name. Otherwise the e-mail is looked up, with the
        // display name as the fallback.
        String email = user.isAnonymousUser() ? user.getDisplayName()
                : UserGroupSpaceCache.getEmailFromUser(rest, user, cloudEmailCacheOpt).orElse(user.getDisplayName());
        List<SearchResult> toSend = getMatches((subPart, partName) -> {
            // By default the content is the matched part's text. For an attachment with a download
            // link the file is downloaded instead. A failed download yields empty content, but the
            // result is still built.
            byte[] bytes = subPart.toString().getBytes();
            if (fi.getDownloadLink().isPresent()) {
                try {
                    bytes = rest.downloadFileContent(fi.getDownloadLink().get());
                } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex) {
                    LOG.log(Level.WARNING, ex.getMessage());
                    bytes = new byte[0];
                }
            }
            RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, ConfluenceSpaceIterator.AREA, partName);
            rr.setContent(bytes);
            // Slashes become underscores, and text parts get the part name and ".txt". For
            // example, "DOC/Home/Notes" with part "body" gives "DOC_Home_Notes_body.txt", while an
            // attachment "DOC/Home/a.pdf" gives "DOC_Home_a.pdf".
            String pre = fi.getPath().replace("\\", "_").replace("/", "_");
            rr.setStoredFilename(fi.getDownloadLink().isPresent() ? pre : pre + "_" + partName + ".txt");
            rr.setIsEmail(false);
            return Optional.of(rr);
        }, fi, ConfluenceSpaceIterator.AREA, email, onlySearchFileNamePatterns);
        if (toSend.isEmpty()) {
            return;
        }
        // Whether results carry the actionable page id depends on the base runner's setting for
        // the Confluence area.
        boolean setActionableId = shouldSetActionableId(ConfluenceSpaceIterator.AREA);
        for (SearchResult res : toSend) {
            // ConfluenceConfirmer and the actionator's confirm-path entry point decode this JSON
            // later.
            res.setConfirmPath(fi.getConfirmInfo().encodeToString());
            if (setActionableId) {
                res.setActionableId(actionableParentId);
            }
        }
        // Retrieval jobs only gather content and never apply actions.
        if (!isRunningRetrievalJob) {
            ActionResult done = doAction(actionator, fi, content, rest);
            // An empty result means no action was attempted, so nothing is attached to the
            // results.
            if (!done.isEmpty()) {
                for (SearchResult res : toSend) {
                    res.setActionResult(done);
                }
            }
        }
        // When no endpoint client becomes available, the matched results are not sent.
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isPresent()) {
            for (SearchResult res : toSend) {
                if (!client.get().sendResult(res)) {
                    LOG.log(Level.WARNING, "add result failed");
                }
            }
        }
    }

    private ActionResult doAction(ConfluenceActionator actionator, ConfluenceFileInfo fi, IBaseConfluenceContent content,
            ConfluenceRestBase rest) {
        // Actions run here only when they apply automatically and are not deferred.
        if (!searchCommon.getActions().isApplyAutomatically() || searchCommon.getActions().isApplyActionsDeferred()) {
            return ActionResult.createEmptyResult();
        }
        List<Action> actions = searchCommon.getActions().getActionsForArea(ConfluenceSpaceIterator.AREA);
        if (actions.isEmpty()) {
            return ActionResult.createEmptyResult();
        }
        // The task template id is the undo key, matching what ConfluenceActionator.doAction
        // expects for a search.
        return actionator.doAction(fi.getPath(), job.getTaskTemplateId(), actions, content, fi.getConfirmInfo(), rest);
    }
}
