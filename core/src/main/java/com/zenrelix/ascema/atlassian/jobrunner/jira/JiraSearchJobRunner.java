/*
 * Runs the Jira part of an Atlassian search. The constructor reads the Atlassian search settings
 * from the job's command and, when a connect-app configuration is present, takes the cloud email
 * cache for it. run opens one Jira REST client and picks the projects. It submits one
 * JiraRootFolderIterator per project to the executor and waits for them all before shutting the
 * executor down. The iterators call back into callback with items. For a knowledge base search,
 * callback sends embeddings; otherwise it matches the item, applies the configured actions to its
 * issue and sends the results to the endpoint client.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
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
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The Jira part of an Atlassian search: the chosen projects' issues, comments, history and
 * attachments, one iterator per project, matched and sent as the Jira Service Management search
 * does.
 */
public class JiraSearchJobRunner extends BaseAtlassianSearchJobRunner implements IJiraIterationCallback {

    private static final Logger LOG = Logger.getLogger(JiraSearchJobRunner.class.getName());

    private final JiraCache cache;
    private final SimpleUndoStore secLevelUndo;
    private final ActionsPerformedStore performedStore;
    private final TopLevel topLevel;
    private final AtlassianSearchConfiguration config;
    /**
     * Stays empty unless the constructor finds a connect-app configuration; every project's
     * iterator gets the same value.
     */
    private Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt = Optional.empty();

    public JiraSearchJobRunner(WorkPackage wp, JiraCache cache, SimpleUndoStore secLevelUndo,
            ActionsPerformedStore performedStore, TopLevel topLevel) {
        super(wp);
        this.cache = cache;
        this.secLevelUndo = secLevelUndo;
        this.performedStore = performedStore;
        this.topLevel = topLevel;
        // The cast requires the job's command to be a SearchCommand; any other command throws
        // ClassCastException here.
        config = ((SearchCommand) job.command()).getConfig().getAtlassian();
        if (connectAppConfigOpt.isPresent()) {
            cloudEmailCacheOpt = Optional.of(AtlassianCloudEmailCache.getInstance(connectAppConfigOpt.get()));
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Jira Search Runner " + job.getTaskInstanceId());
        LOG.info("Starting jira search");
        // the client stays open until every project's iterator has finished with it
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            List<JiraProject> projects = new ArrayList<>();
            if (config.isSearchAllProjects()) {
                projects.addAll(JiraUserGroupSpaceCache.getAllProjects(rest));
            } else {
                // only the projects chosen for this connection's host
                for (JiraProject p : config.getSpecificProjects()) {
                    // A chosen project is kept when its hostname equals either the credentials'
                    // host or the REST client's host. When neither matches for any project, the
                    // list is empty and nothing is submitted.
                    if (p.getHostname().equals(credentials.getHost()) || p.getHostname().equals(rest.getHost())) {
                        projects.add(p);
                    }
                }
            }
            LOG.log(Level.INFO, "Found {0} projects", projects.size());
            for (JiraProject p : projects) {
                JiraRootFolderIterator iter = new JiraRootFolderIterator(rest, cloudEmailCacheOpt, cache, p,
                        sleepBetweenFilesMs, this, config, searchCommon, topLevel.addOrGetRootFolder(p.getKey()));
                // The future and its iterator are kept as a pair in allJobs, which is waited on
                // below.
                allJobs.add(Pair.of(executor.submit(iter), iter));
            }
            allJobs.forEach(f -> {
                try {
                    // Blocks until this project's iterator ends. A failure or interrupt is only
                    // logged, so the remaining projects are still waited for.
                    f.getKey().get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
            });
            executor.shutdown();
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            // The exception can come from opening the client or from any call in the block. It
            // ends the run after being reported through onNoCloudConnection.
            onNoCloudConnection(ex.getMessage());
        }
        LOG.info("Finished jira search");
    }

    /**
     * Matches the item and sends its results, with the issue's id to act on and the actions'
     * outcome (none for a workflow, which comes with no issue).
     */
    @Override
    public void callback(Issue issue, JiraFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraRest rest) {
        // In a knowledge base search, each sub-part goes out as an embedding and nothing is
        // matched, acted on or sent as a result.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return;
        }
        List<SearchResult> toSend = getMatches((subPart, partName) -> {
            // Content defaults to the sub-part's text in the platform charset. An attachment is
            // downloaded for each matched part, and a failed download gives empty content rather
            // than an exception.
            byte[] content = subPart.toString().getBytes();
            if (fi.getDownloadLink().isPresent()) {
                try {
                    content = rest.downloadFileContent(fi.getDownloadLink().get());
                } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex) {
                    LOG.log(Level.WARNING, ex.getMessage());
                    content = new byte[0];
                }
            }
            RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, JiraRootFolderIterator.AREA, partName);
            rr.setContent(content);
            // Backslashes and slashes in the path become underscores. For example, path
            // "PRJ/PRJ-1/comment" with part "body" is stored as "PRJ_PRJ-1_comment_body.txt",
            // while an attachment keeps only the flattened path.
            String pre = fi.getPath().replace("\\", "_").replace("/", "_");
            rr.setStoredFilename(fi.getDownloadLink().isPresent() ? pre : pre + "_" + partName + ".txt");
            rr.setIsEmail(false);
            return Optional.of(rr);
        }, fi, JiraRootFolderIterator.AREA, email, onlySearchFileNamePatterns);
        // With no match there are no actions and nothing is sent.
        if (toSend.isEmpty()) {
            return;
        }
        // a workflow has no issue to act on
        if (!isRunningRetrievalJob && issue != null) {
            // Every result gets the issue's id only when the area is configured to carry one.
            if (shouldSetActionableId(JiraRootFolderIterator.AREA)) {
                for (SearchResult res : toSend) {
                    res.setActionableId(issue.getId());
                }
            }
            try {
                // The outcome is attached to every result only when it is not empty.
                ActionResult done = doAction(issue, fi, rest);
                if (!done.isEmpty()) {
                    for (SearchResult res : toSend) {
                        res.setActionResult(done);
                    }
                }
            } catch (NoAtlassianConnectionException | FiveHundredException ex) {
                // the results are still sent, without the actions' outcome
                LOG.log(Level.WARNING, ex.getMessage());
            }
        }
        // When no client is returned, the results are dropped without a log entry. A failed send
        // is logged and the remaining results are still sent.
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isPresent()) {
            for (SearchResult res : toSend) {
                if (!client.get().sendResult(res)) {
                    LOG.log(Level.WARNING, "add result failed");
                }
            }
        }
    }

    private ActionResult doAction(Issue issue, JiraFileInfo fi, JiraRest rest)
            throws NoAtlassianConnectionException, FiveHundredException {
        // The result starts with the area, every configured action and the item's path. It is
        // marked n/a when actions are not applied automatically or are deferred.
        ActionResult ret = new ActionResult(JiraRootFolderIterator.AREA, true, searchCommon.getActions().getActions(), fi.getPath());
        if (!searchCommon.getActions().isApplyAutomatically() || searchCommon.getActions().isApplyActionsDeferred()) {
            ret.na();
            return ret;
        }
        List<Action> actions = searchCommon.getActions().getActionsForArea(JiraRootFolderIterator.AREA);
        // Only this area's actions run, through a new JiraActionator. With none configured, the
        // starting result is returned unchanged.
        if (!actions.isEmpty()) {
            JiraActionator actionator = new JiraActionator(workPack, secLevelUndo, performedStore);
            ret = actionator.doActionFromIssue(issue, fi.getPath(), actions, rest, job.getTaskTemplateId());
        }
        return ret;
    }
}
