/*
 * Runs a Jira Service Management search or knowledge-base pass for one work package. `run` opens a
 * REST client, and `addJobs` picks either every service desk or the configured desks on this host.
 * It submits one root-folder iterator per desk to the shared executor, then waits on every future
 * before shutting the executor down. Iterators report each request file back through `callback`,
 * which either sends embeddings or builds matches. For search jobs, `callback` then applies
 * configured actions to the request's issue and sends the results to the endpoint client. The JSM
 * cache, email cache, search settings and per-desk pause/resume state are handed to every
 * iterator.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm;

import com.zenrelix.ascema.atlassian.jobrunner.AtlassianMonitor;
import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMCache;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDesk;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.fileinfo.IFileInfo;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Searches Jira service management for requests and attached files
 */
public class JiraServiceManagerSearchJobRunner extends BaseAtlassianSearchJobRunner implements IJSMIterationCallback {

    private static final Logger LOG = Logger.getLogger(JiraServiceManagerSearchJobRunner.class.getName());
    /**
     * The Atlassian section of the job's unified search configuration, read by `run` and `addJobs`
     * to choose whether and which desks to search.
     */
    private final AtlassianSearchConfiguration config;
    private final ActionsPerformedStore performedStore;    
    private final JSMCache cache;
    /**
     * Stays empty unless the base class found a connect-app configuration, and is passed as-is to
     * every desk iterator.
     */
    private Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt = Optional.empty();
    private final TopLevel topLevel;
    
    
    /**
     * The job's command must be a `SearchCommand`, since it is cast without a check and any other
     * command type throws `ClassCastException` here.
     */
    public JiraServiceManagerSearchJobRunner(WorkPackage wp, JSMCache jc, ActionsPerformedStore performedStore, TopLevel topLevel) {
        super(wp);
        cache = jc;
        this.topLevel = topLevel;
        this.performedStore = performedStore;
        SearchCommand command = (SearchCommand) job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();               
        config = uConf.getAtlassian();
        if(connectAppConfigOpt.isPresent()) {
            cloudEmailCacheOpt = Optional.of(AtlassianCloudEmailCache.getInstance(connectAppConfigOpt.get()));
        }
        
    }

    

  
    @Override
    public void callback(SDRequest req, JSMFileInfo fi, String email, NamedArea area, boolean onlySearchFileNamePatterns, JiraServiceManagementRest rest) {
        
        // In knowledge-base mode every sub-part is sent as an embedding and the method returns
        // early, so no matching, actions or result sending happen.
        if(isRunningKnowledgeBaseSearch) {
            for(FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return;
        }
        
        // The supplier builds one retrieval result per matched sub-part: attachments are
        // re-downloaded from their stored link, while request text uses the sub-part's string
        // form.
        List<SearchResult> toSend = getMatches((subPart, partName) -> {
            byte[] content = "".getBytes();
            if (fi.isIsAttachment()) {

                Optional<String> downloadLink = fi.getDownloadLink();
                if (downloadLink.isPresent()) {
                    try {
                        content = rest.downloadFileContent(downloadLink.get());
                    } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex1) {
                        Logger.getLogger(JiraServiceManagerSearchJobRunner.class.getName()).log(Level.WARNING, null, ex1);

                    }
                }
            } else {
                content = subPart.toString().getBytes();
            }

            RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, area, partName);
            rr.setContent(content);
            // The stored filename depends on whether the file is an attachment, as
            // `generateStoredFilename` shows.
            rr.setStoredFilename(generateStoredFilename(partName, fi));
            rr.setIsEmail(false);
            return Optional.of(rr);
        }, fi, area, email, onlySearchFileNamePatterns);
        if (!toSend.isEmpty()) {

            // Actions run only for search jobs, not retrieval jobs, and need the Jira issue looked
            // up by the request's issue id; if no issue is returned, the results go out without an
            // action result.
            if (!isRunningRetrievalJob) {
                try {

                    Optional<Issue> optIssue = rest.getJiraAPI().getIssueFromId(req.getIssueId());
                    if (optIssue.isPresent()) {
                        // When allowed for this area, every result gets the issue id so actions
                        // can be applied to it later.
                        if (shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT))) {
                            for (SearchResult res : toSend) {
                                res.setActionableId(optIssue.get().getId());
                            }
                        }
                        // The result starts from all configured actions and the file path, and
                        // `doAction` may replace it with the actionator's outcome.
                        ActionResult done = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT), true, searchCommon.getActions().getActions(), fi.getPath());
                        done = doAction(optIssue.get(), fi, rest, done);

                        // An empty action result is not attached, so results keep whatever action
                        // result they already had.
                        if (!done.isEmpty()) {
                            for (SearchResult res : toSend) {
                                res.setActionResult(done);
                            }
                        }
                    }
                } catch (NoAtlassianConnectionException | FiveHundredException ex) {
                    // A connection or server error during issue lookup or actions is logged, but
                    // the results are still sent below.
                    Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, ex.getMessage());
                }
            }

            // `getClientOrWait` may block, and if it yields no client, the matches are dropped
            // without being sent.
            Optional<IEndpointClient> client = con.getClientOrWait();
            if (client.isPresent()) {
                for (SearchResult res : toSend) {
                    boolean ok = client.get().sendResult(res);
                    if (!ok) {
                        LOG.log(Level.WARNING, "add result failed");
                    }
                }
            }

        }
    }    

    @Override
    public void run() {
        // The task instance id in the thread name tells concurrent runners apart in thread dumps.
        Thread.currentThread().setName("Jira SM Search Runner " + job.getTaskInstanceId());  
        LOG.info("Starting jira service management search");
        // The REST client stays open until every iterator future has been awaited, because the
        // waiting happens inside this try block.
        try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement()) {
            if (config.isSearchJiraServiceManagement()) {
                addJobs(rest);
            }
            allJobs.forEach((f) -> {
                // thread blocks here until all iterator jobs finish 
                try {
                    // Futures are awaited in submission order, and an interrupted or failed
                    // iterator is logged without stopping the wait on the rest.
                    f.getKey().get();
                } catch (InterruptedException | ExecutionException ex1) {
                    LOG.log(Level.WARNING, null, ex1);
                }
            });            
            LOG.info("Finished jira service manager search");
            executor.shutdown();            
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(JiraServiceManagerSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
            super.onNoCloudConnection(ex.getMessage());
        }
        LOG.info("Finished JiraSM");
    }
    
    /**
     * Collects the root desks and submits one iterator per desk, and it submits nothing when
     * searching all desks finds none.
     */
    private void addJobs(JiraServiceManagementRest rest) throws NoAtlassianConnectionException, FiveHundredException {

        LOG.log(Level.INFO, "Start Jira Service Management Search");
        List<ServiceDesk> rootDesks = new ArrayList<>();
        if (config.isSearchAllServiceDesks()) {
            List<ServiceDesk> desks = rest.getAllServiceDesksIncludingMore();
            if (desks.isEmpty()) {
                Logger.getLogger(AtlassianMonitor.class.getName()).log(Level.WARNING, "Failed to find any service desks");
                return;
            }
            for (ServiceDesk desk : desks) {
                rootDesks.add(desk);
            }
        } else {
            // search specified desks
            String host = credentials.getHost();
            for (JiraServiceDesk specificDesk : config.getSpecificDesks()) {
                // Configured desks are matched by hostname against this connection's host, and a
                // key the REST lookup does not return is skipped silently.
                if (specificDesk.getHostname().equals(host)) {
                    
                    Optional<ServiceDesk> deskOpt = rest.getServiceDeskByKey(specificDesk.getKey());
                    if (deskOpt.isPresent()) {
                        rootDesks.add(deskOpt.get());
                    }
                }
            }
        }

        LOG.log(Level.INFO, "Found {0} service desks", rootDesks.size());
        for (ServiceDesk desk : rootDesks) {
           // Each iterator gets the root-folder state that `topLevel` keeps under the desk key,
           // creating it if absent, so the same desk maps to the same entry.
           JiraServiceManagementRootFolderIterator iter  = new JiraServiceManagementRootFolderIterator(rest, cloudEmailCacheOpt, cache, desk, sleepBetweenFilesMs, this, config, searchCommon, topLevel.addOrGetRootFolder(desk.getKey()));
           allJobs.add(Pair.of(executor.submit(iter), iter)); 
        }        
    }
    
    /**
     * Only backslashes become underscores: path `a\b` with part `p1` gives `a_b_p1` for an
     * attachment and `a_b_p1.txt` for request text.
     */
    private String generateStoredFilename(String partName, JSMFileInfo info) {
        String pre = info.getPath().replace("\\", "_");
        if (info.isIsAttachment()) {
            return pre + "_" + partName;
        }

        return pre + "_" + partName + ".txt";
    }

    /**
     * Returns "not applicable" when actions are not applied automatically or are deferred. It
     * fails for a null issue and otherwise runs the service-management actions through a new
     * `JSMActionator`. With no actions for this area, `ret` comes back unchanged.
     */
    private ActionResult doAction(Issue issue , IFileInfo fileInfo, JiraServiceManagementRest rest, ActionResult ret ) throws NoAtlassianConnectionException, FiveHundredException {        

        if (!searchCommon.getActions().isApplyAutomatically() || searchCommon.getActions().isApplyActionsDeferred()) {
            ret.na();
            return ret;
        }
        
        if(issue == null) {
            ret.fail("no issue found");
            return ret;            
        }
        
        List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));
        if(!actions.isEmpty()) {
            JSMActionator actionator = new JSMActionator(workPack, performedStore);
            ret = actionator.doActionFromIssue(issue, fileInfo.getPath() ,actions, rest, job.getTaskTemplateId());
            
        }
        
        return ret;
    }
    
   
}
