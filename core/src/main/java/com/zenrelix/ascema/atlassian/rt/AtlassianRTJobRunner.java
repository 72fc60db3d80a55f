/*
 * Runs a real-time Atlassian search and handles what its monitor threads report. run starts one
 * monitor thread per product that is switched on both in the search configuration and in the
 * credential subtypes, plus one thread per Bitbucket repository, then waits and reports paused.
 * The threads call back into the callback overloads with each changed item. Each callback matches
 * the item with getMatchesForRt and stamps the results. Jira, Service Management and Confluence
 * items may also get the configured actions applied at once and the outcome stamped. The results
 * are then sent to the endpoint client. The caches and stores given to the constructor are shared
 * by all threads and actionators.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.AtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.ISearchResultDecorator;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JSMActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMCache;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.IFileInfo;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.BaseRTSearchJobRunner;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import static com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType.ATLASSIAN_BITBUCKET;
import static com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType.ATLASSIAN_CONFLUENCE;
import static com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType.ATLASSIAN_JIRA;
import static com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Atlassian RT job run
 *
 * @see BaseRTSearchJobRunner
 */
public class AtlassianRTJobRunner extends BaseRTSearchJobRunner implements IRTMonitorCallback {
	
	private final static Logger LOG = Logger.getLogger(AtlassianRTJobRunner.class.getName());

    private final JSMCache jsmCache;
    private final JiraCache jiraCache;
    private final ConfluenceCache confluenceCache;
    private final ConfluencePermissionsUndoStore confPermissionUndoStore;
    private final ActionsPerformedStore performedStore;
    /**
     * Used only by the Jira actionator in doActionJira; the Service Management actionator does not
     * get it.
     */
    private final SimpleUndoStore secLevelUndoStore;
    /**
     * Present only when the job uses the connect app. It is passed to the Jira, Service Management
     * and Confluence monitor threads and used for the Confluence email lookup, but not to the
     * Bitbucket threads.
     */
    private final Optional<AtlassianCloudEmailCache> cloudEmailCacheOpt;
    
    /**
     * ctor
     * 
     * @param wp work package, jobrunner common types of the job
     * @param jsm JSM endpoint caches (fileinfos, issues)
     * @param cache Jira endpoint caches (fileinfos, issues)
     * @param confCache Confluence endpoint caches (fileinfos)
     * @param confUndoStore Confluence (share) permission undo store
     * @param performedStore store for actions performed
     * @param jiraUndo store for jira changes (securitylevel) 
     */
    public AtlassianRTJobRunner(WorkPackage wp,
            JSMCache jsm,
    		JiraCache cache, 
    		ConfluenceCache confCache, 
    		ConfluencePermissionsUndoStore confUndoStore, 
    		ActionsPerformedStore performedStore, 
    		SimpleUndoStore jiraUndo) {
        // The job field read below comes from the superclass, so it can be used only after this
        // call.
        super(wp);
        jsmCache = jsm;
        confPermissionUndoStore = confUndoStore;
        this.performedStore = performedStore;
        jiraCache = cache;
        confluenceCache = confCache;
        secLevelUndoStore = jiraUndo;
        // With the connect app, the email cache instance is built from the job's connect-app host
        // and password; otherwise the field is empty, so email lookups can only use what the REST
        // calls return.
        if (job.isAtlassianUseConnectApp()) {
            ConnectAppConfiguration cc = new ConnectAppConfiguration(job.getAtlassianConnectAppHost(), job.getAtlassianConnectAppPwd());
            cloudEmailCacheOpt = Optional.of(AtlassianCloudEmailCache.getInstance(cc));
        } else {
            cloudEmailCacheOpt = Optional.empty();
        }
    }

    /**
     * For callers that keep no Jira Service Management cache: the one the Atlassian searches share.
     */
    public AtlassianRTJobRunner(WorkPackage wp, JiraCache cache, ConfluenceCache confCache,
            ConfluencePermissionsUndoStore confUndoStore, ActionsPerformedStore performedStore, SimpleUndoStore jiraUndo) {
        // Delegates with AtlassianSearchJobRunner.SHARED_JSM_CACHE, so every runner built this way
        // shares one Service Management cache.
        this(wp, AtlassianSearchJobRunner.SHARED_JSM_CACHE, cache, confCache, confUndoStore, performedStore, jiraUndo);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// Returning here happens before notifyStart, so a job without an Atlassian configuration
		// sends neither a start nor a paused notification.
		if (searchConfig.getAtlassian() == null) {
			LOG.warning("No config for rt atlassian?");
			return;
		}
		LOG.log(Level.INFO, "Start Atlassian RT Search");
		notifyStart();
		
		// Without credentials, the else branch only logs, so a start was already reported but
		// waitForCompletion and notifyPaused are never reached.
		Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
		if (opt.isPresent()) {
			CloudCredentials credentials = opt.get();
			AtlassianSearchConfiguration config = searchConfig.getAtlassian();
            Set<PlatformSubType> subTypes = credentials.getSubTypes();
			// Each product needs both its search flag and its subtype in the credentials; a
			// missing subtype only logs and skips that product, and the later products are still
			// checked.
			if (config.isSearchJiraServiceManagement()) {
                if (subTypes.contains(PlatformSubType.JIRA_SERVICE_MANAGEMENT)) {
                    RTJSMMonitorThread thread = new RTJSMMonitorThread(cloudEmailCacheOpt, searchConfig, jsmCache, this);
                    // Threads are handed to the base runner one after another, and
                    // waitForCompletion is called only after all products have been handled.
                    runRTThread(thread);
                } else {
                    LOG.info("Not configured for Jira Service Management, ignoring that part of job");
                }
            }
            if (config.isSearchJira()) {
				if (subTypes.contains(PlatformSubType.JIRA)) {
				    RTJiraMonitorThread thread = new RTJiraMonitorThread(cloudEmailCacheOpt, searchConfig, jiraCache, this);
		            runRTThread(thread);
				} else {
					LOG.info("Not configured for Jira, ignoring that part of job");
				}
			}
			
			if (config.isSearchConfluence()) {
                if (subTypes.contains(PlatformSubType.CONFLUENCE)) {
				    // The Confluence thread also gets the work package, the permission undo store
				    // and the performed store, because its actionator is created on that side and
				    // passed back into callback.
				    RTConfluenceMonitorThread thread = new RTConfluenceMonitorThread(workPack, cloudEmailCacheOpt, confPermissionUndoStore, performedStore, searchConfig, confluenceCache, this);
		            runRTThread(thread);
				} else {
					LOG.info("not configured for Confluence, ignoring that part of job");
				}
			}
			
			if (config.isSearchBitbucket()) {
                if (subTypes.contains(PlatformSubType.BITBUCKET)) {
                List<BitbucketRepository> repos = new ArrayList<>();
				// try-with-resources closes the Bitbucket client once the repository list is
				// built, before any repository thread is started.
				try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
				    if (config.isSearchAllRepos()) {
				        // Paging: the first page comes from getAllRepositories and each later one
				        // from getMore until it returns empty. For example, two pages give add
				        // page 1, add page 2, then an empty result ends the loop.
				        Optional<RepositoryCollection> repoopt = rest.getAllRepositories();
				        while (repoopt.isPresent()) {
				            repos.addAll(repoopt.get().getRepositories());
				            repoopt = rest.getMore(repoopt.get());
				        }
				    } else {
				        String host = credentials.getHost();
				        for (BitbucketRepo r : config.getSpecificRepos()) {
				            // Only configured repositories whose hostname is a prefix of the
				            // credential host are looked up; those that getRepository cannot find
				            // are skipped silently.
				            if (host.startsWith(r.getHostname())) {
				                Optional<BitbucketRepository> repoopt = rest.getRepository(r);
				                if (repoopt.isPresent()) {
				                    repos.add(repoopt.get());
				                }
				            }
				        }
				    }
					
				} catch (NoAtlassianConnectionException | FiveHundredException ex) {
					// Because repos lives outside the try, repositories gathered before a
					// connection or server error are still monitored below.
					Logger.getLogger(AtlassianRTJobRunner.class.getName()).log(Level.WARNING, null, ex);
				}

				// One thread per repository, in list order; an empty list starts none.
				repos.stream().forEachOrdered(repo -> {
					RTBitbucketMonitorThread rtBBMonitorThread = new RTBitbucketMonitorThread(searchConfig, repo, this);
					runRTThread(rtBBMonitorThread);
				});
                } else {
                    LOG.info("not configured for Bitbucket, ignoring that part of job");
                }

			}
			waitForCompletion();
			LOG.log(Level.INFO, "Finished Atlassian RT");
			notifyPaused(null);
		} else {
			LOG.warning("no credentials set for atlassian");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void callback(SDRequest req, JSMFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraServiceManagementRest rest) {
		// For example, a Service Management request with key SD-5 yields results that get SD-5 as
		// actionable id, but only when shouldSetActionableId allows it for that area.
		List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(ATLASSIAN_SERVICE_MANAGEMENT), email, onlySearchFileNamePatterns);
		if (!toSend.isEmpty()) {
			if (shouldSetActionableId(NamedArea.fromCloud(ATLASSIAN_SERVICE_MANAGEMENT))) {
				for (SearchResult res : toSend) {
					res.setActionableId(req.getIssueKey());
				}
			}
			try {
				ActionResult done = ActionResult.createEmptyResult();
				try {
					// Actions work on an Issue, so the request is fetched again by id through the
					// Jira API. If no issue comes back, no action runs and done stays empty.
					Optional<Issue> optIssue = rest.getJiraAPI().getIssueFromId(req.getIssueId());
					if (optIssue.isPresent()) {
						done = doActionJSM(optIssue.get(), fi, rest);
					}
				} catch (FiveHundredException ex) {
					// A server error during the fetch or the actions is logged and leaves done
					// empty, so the results are still sent, just without an action result.
					Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
				}

				if (!done.isEmpty()) {
					for (SearchResult res : toSend) {
						res.setActionResult(done);
					}
				}
			} catch (NoAtlassianConnectionException ex) {
				Logger.getLogger(AtlassianRTJobRunner.class.getName()).log(Level.WARNING, null, ex);
			}
			// If no client is returned, the results are dropped without a log entry.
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void callback(Issue issue, JiraFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraRest rest) {
		// Unlike the Service Management callback, the actionable id here is the issue id, not its
		// key.
		List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(ATLASSIAN_JIRA), email, onlySearchFileNamePatterns);
		if (!toSend.isEmpty()) {
			if (shouldSetActionableId(NamedArea.fromCloud(ATLASSIAN_JIRA))) {
				for (SearchResult res : toSend) {
					res.setActionableId(issue.getId());
				}
			}
			try {
				ActionResult done = ActionResult.createEmptyResult();
				try {
					done = doActionJira(issue, fi, rest);
				} catch (FiveHundredException ex) {
					Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
				}

				if (!done.isEmpty()) {
					for (SearchResult res : toSend) {
						res.setActionResult(done);
					}
				}
			} catch (NoAtlassianConnectionException ex) {
				Logger.getLogger(AtlassianRTJobRunner.class.getName()).log(Level.WARNING, null, ex);
			}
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void callback(ConfluenceActionator actionator, ConfluenceFileInfo fi, IBaseConfluenceContent confluencecontent, String actionableparentId, boolean onlySearchFileNamePatterns, ConfluenceRestBase rest) {
		// The email starts as the last modifier's display name and stays so for anonymous users.
		User user = confluencecontent.getLastModifiedBy(rest);
		String email = user.getDisplayName();
		if (!user.isAnonymousUser()) {
		    // For other users, an email is looked up with the optional cloud email cache, and the
		    // display name is used if none is found.
		    Optional<String> emailOpt = UserGroupSpaceCache.getEmailFromUser(rest, user, cloudEmailCacheOpt);
            email = emailOpt.isPresent() ? emailOpt.get() : confluencecontent.getLastModifiedBy(rest).getDisplayName();
		}
				
		List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(ATLASSIAN_CONFLUENCE), email, onlySearchFileNamePatterns);
		if (!toSend.isEmpty()) {
			// The confirm info keeps the content id, version and type from the file info and adds
			// a ParentInfo with path, parent id and actionable parent id. Its encoded string
			// becomes each result's confirm path.
			ParentInfo info = new ParentInfo(fi.getConfirmInfo().getId(), fi.getPath(), fi.getParentId(), actionableparentId);
			ConfluenceConfirmInfo confirmInfo = new ConfluenceConfirmInfo(fi.getConfirmInfo().getId(), fi.getConfirmInfo().getVersion(), fi.getConfirmInfo().getType(), info);
			// Actions run before the results are stamped, and only when some results matched; the
			// job's task instance id is passed as the originating task.
			ActionResult done = doActionConfluence(actionator, fi, job.getTaskInstanceId(), confluencecontent, confirmInfo, rest);
			// Here the actionable id is the actionable parent id handed in by the thread, not the
			// content id.
			boolean setActionableId = shouldSetActionableId(NamedArea.fromCloud(ATLASSIAN_CONFLUENCE));
			for (SearchResult res : toSend) {
				res.setConfirmPath(confirmInfo.encodeToString());
				if (setActionableId) {
					res.setActionableId(actionableparentId);
				}
			}

			if (!done.isEmpty()) {
				for (SearchResult res : toSend) {
					res.setActionResult(done);
				}
			}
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
    public void callback(BitbucketFileInfo fi, ISearchResultDecorator resultDecorator) {
	// Bitbucket matching never restricts itself to file-name patterns, and the file's last
	// modifier is used as author.
	boolean onlySearchFileNamePatterns = false;
	List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(ATLASSIAN_BITBUCKET),  fi.getLastModifiedBy(), onlySearchFileNamePatterns);
		// No actions are applied to Bitbucket results; each result is passed to the decorator and
		// then sent, and each failed send logs one warning.
		if (!toSend.isEmpty()) {
			Optional<IEndpointClient> client = con.getClientOrWait();
                        if (client.isPresent()) {
                            toSend.stream().map(res -> {
                                resultDecorator.decorate(res);
				return res;
                            }).map(res -> client.get().sendResult(res))
			.filter(ok -> (!ok))
			.forEachOrdered(item -> {
			    LOG.log(Level.WARNING, "add result failed");
                            });
                    }

		}        
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNoCloudConnection(String reason) {
		// Only logs the reason; nothing is retried here.
		LOG.log(Level.INFO, "no cloud connection  {0}", reason);
	}
	
	/**
	 * Actions run only when they are applied automatically and not deferred, and only if at least
	 * one Confluence action is configured. Every other case returns an empty result, which the
	 * callback treats as nothing done.
	 */
	private ActionResult doActionConfluence(ConfluenceActionator actionator, ConfluenceFileInfo fi, String origTaskInstanceId, ISimpleWrapper content, ConfluenceConfirmInfo confirm, ConfluenceRestBase rest) {
		if (searchCommon.getActions().isApplyAutomatically() && !searchCommon.getActions().isApplyActionsDeferred()) {
			List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(ATLASSIAN_CONFLUENCE));
			if (!actions.isEmpty()) {
				return actionator.doAction(fi.getPath(), origTaskInstanceId, actions, content, confirm, rest);
			} else {
				return ActionResult.createEmptyResult();
			}
		} else {
			return ActionResult.createEmptyResult();
		}		
	}

	/**
	 * Same rules as for Confluence, plus a null issue gives an empty result. A new actionator is
	 * built per call with the security-level undo store and the performed store.
	 */
	private ActionResult doActionJira(Issue issue,  IFileInfo fileInfo, JiraRest rest) throws NoAtlassianConnectionException, FiveHundredException {
		if (searchCommon.getActions().isApplyAutomatically() && !searchCommon.getActions().isApplyActionsDeferred()) {
			if (issue == null) {
				return ActionResult.createEmptyResult();
			}
			List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(ATLASSIAN_JIRA));
			if (!actions.isEmpty()) {
				JiraActionator actionator = new JiraActionator(workPack, secLevelUndoStore, performedStore);
				return actionator.doActionFromIssue(issue, fileInfo.getPath(), actions, rest, job.getTaskInstanceId());
			} else {
				return ActionResult.createEmptyResult();
			}
		} else {
			return ActionResult.createEmptyResult();			
		}
	}

	/**
	 * Mirrors doActionJira with the Service Management actions and actionator; that actionator
	 * gets the performed store but no security-level undo store.
	 */
	private ActionResult doActionJSM(Issue issue,  IFileInfo fileInfo, JiraServiceManagementRest rest) throws NoAtlassianConnectionException, FiveHundredException {
		if (searchCommon.getActions().isApplyAutomatically() && !searchCommon.getActions().isApplyActionsDeferred()) {
			if (issue == null) {
				return ActionResult.createEmptyResult();
			}
			List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(ATLASSIAN_SERVICE_MANAGEMENT));
			if (!actions.isEmpty()) {
				JSMActionator actionator = new JSMActionator(workPack, performedStore);
				return actionator.doActionFromIssue(issue, fileInfo.getPath(), actions, rest, job.getTaskInstanceId());
			} else {
				return ActionResult.createEmptyResult();
			}
		} else {
			return ActionResult.createEmptyResult();			
		}
	}
	
}
