/*
 * Runs one Atlassian search job by splitting it into product sub-runners for Jira, Confluence,
 * Bitbucket and Jira Service Management, executing them on a three-thread pool, and waiting for
 * all of them to finish. run reads the Atlassian part of the search command and loads cloud
 * credentials from settings. A sub-runner starts only when the configuration asks for that product
 * and the credentials list it as a subtype. Each sub-runner gets its own named top-level entry in
 * the shared search state. The caches, undo stores and action store given to the constructor are
 * passed down to the runners that take them. Once every future has completed, both executors are
 * shut down and the search state's progress is reported.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitBucketSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JiraServiceManagerSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMCache;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class AtlassianSearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(AtlassianSearchJobRunner.class.getName());

  /**
   * Each of these is assigned in run only when its product is started, and stays null otherwise.
   */
  private ConfluenceSearchJobRunner confluence;
  private JiraSearchJobRunner jira;
  private BitBucketSearchJobRunner bitbucket;
  private JiraServiceManagerSearchJobRunner serviceManager;

  /**
   * Holds three threads, but up to four sub-runners can be submitted, so when all four products
   * run, the fourth waits in the queue until a thread frees up.
   */
  private final ExecutorService appexecutor;

  private final JiraCache jiraCache;
  private final ConfluenceCache confluenceCache;
  private final JSMCache serviceManagerCache;
  private final ConfluencePermissionsUndoStore undoStore;
  private final SimpleUndoStore secLevelUndo;
  private final ActionsPerformedStore performedStore;

  /**
   * The Jira Service Management cache of the jobs made without one.
   */
  public static final JSMCache SHARED_JSM_CACHE = new JSMCache();

  /**
   * Keeps the caches and stores for run to hand to the sub-runners; nothing is started until run
   * is called.
   */
  public AtlassianSearchJobRunner(WorkPackage wp, JiraCache jiraCache, JSMCache serviceManagerCache,
                                  ConfluenceCache confCache, ConfluencePermissionsUndoStore undoStore,
                                  SimpleUndoStore secUndo, ActionsPerformedStore performedStore) {
    super(wp, wp.job().command().getCommonFilter().get());
    this.jiraCache = jiraCache;
    this.serviceManagerCache = serviceManagerCache;
    this.confluenceCache = confCache;
    this.undoStore = undoStore;
    this.secLevelUndo = secUndo;
    this.performedStore = performedStore;
    // The factory creates plain threads with default names; they stay alive until the pool is shut
    // down at the end of run.
    appexecutor = Executors.newFixedThreadPool(3, (Runnable r) -> {
      return new Thread(r);
    });
  }

  /**
   * For callers that keep no Jira Service Management cache: one cache shared by the agent's jobs.
   */
  public AtlassianSearchJobRunner(WorkPackage wp, JiraCache jiraCache, ConfluenceCache confCache,
                                  ConfluencePermissionsUndoStore undoStore, SimpleUndoStore secUndo,
                                  ActionsPerformedStore performedStore) {
    // Every job built through this constructor receives the same static SHARED_JSM_CACHE, so Jira
    // Service Management cache entries are shared across those jobs.
    this(wp, jiraCache, SHARED_JSM_CACHE, confCache, undoStore, secUndo, performedStore);
  }

  @Override
  public void run() {
    SearchCommand command = (SearchCommand) job.command();
    UnifiedSearchConfiguration uConf = command.getConfig();
    AtlassianSearchConfiguration config = uConf.getAtlassian();

    // Start is signalled before credentials are read or any sub-runner is submitted.
    notifyStart();

    CloudCredentials credentials;
    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    if (opt.isPresent()) {
      credentials = opt.get();
    } else {
      // not configured...
      LOG.warning("no credentials set in atlassian");
      // With empty credentials, the subtype checks below decide which products, if any, still run.
      credentials = CloudCredentials.createEmptyCredentials(DeviceType.ATLASSIAN);
    }
    Set<PlatformSubType> subTypes = credentials.getSubTypes();
    // check what is selected and allowed in our setup
    if (config.isSearchJira()) {
      if (subTypes.contains(PlatformSubType.JIRA)) {
        jira = new JiraSearchJobRunner(this.workPack, jiraCache, secLevelUndo, performedStore,
                this.searchState.addOrGetTopLevel("jira"));
        // The pair keeps each future next to its runner; the wait loop below uses only the future.
        allJobs.add(Pair.of(appexecutor.submit(jira), jira)); // needs a future response!
      } else {
        LOG.info("Not configured for Jira, ignoring that part of job");
      }
    }
    if (config.isSearchConfluence()) {
      if (subTypes.contains(PlatformSubType.CONFLUENCE)) {
        confluence = new ConfluenceSearchJobRunner(this.workPack,
                this.searchState.addOrGetTopLevel("confluence"), confluenceCache, undoStore, performedStore);
        allJobs.add(Pair.of(appexecutor.submit(confluence), confluence)); // needs a future response!
      } else {
        LOG.info("not configured for Confluence, ignoring that part of job");
      }
    }
    if (config.isSearchBitbucket()) {
      if (subTypes.contains(PlatformSubType.BITBUCKET)) {
        bitbucket = new BitBucketSearchJobRunner(this.workPack,
                this.searchState.addOrGetTopLevel("bitbucket"));
        allJobs.add(Pair.of(appexecutor.submit(bitbucket), bitbucket)); // needs a future response!
      } else {
        LOG.info("not configured for Bitbucket, ignoring that part of job");
      }
    }
    if (config.isSearchJiraServiceManagement()) {
      if (subTypes.contains(PlatformSubType.JIRA_SERVICE_MANAGEMENT)) {
        serviceManager = new JiraServiceManagerSearchJobRunner(workPack, serviceManagerCache, 
                performedStore, searchState.addOrGetTopLevel("serviceManager"));
        allJobs.add(Pair.of(appexecutor.submit(serviceManager), serviceManager)); // needs a future response!
      } else {
        LOG.info("not configured for Jira Service Management, ignoring that part of job");
      }
    }

    // wait for every sub job to finish
    allJobs.forEach(f -> {
      try {
        // Blocks on each future in turn, in submission order. A failed or interrupted sub-runner
        // is logged, and the loop moves on to the next one, so run still reaches shutdown and
        // notifyDone.
        f.getKey().get();
      } catch (InterruptedException | ExecutionException ex) {
        LOG.log(Level.WARNING, "Atlassian Jobpool shutdown {0}", ex.getMessage());
      }
    });

    LOG.log(Level.INFO, "Finished Search");
    // Every future is already complete at this point, so shutting down both executors only
    // releases their threads.
    this.executor.shutdown();
    appexecutor.shutdown();
    // Reports the progress of the shared search state, the same state the sub-runners were given
    // their top-level entries from.
    notifyDone(searchState.getProgress());
  }
}
