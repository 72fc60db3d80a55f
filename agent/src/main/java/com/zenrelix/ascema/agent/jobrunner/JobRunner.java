/*
 * Tracks each submitted job together with its runner and the Future from the executor that runs
 * it. run builds a WorkPackage for the job's command and submits the matching runner. Protection
 * jobs go to their own cached pool and quarantine to an immediate cached pool. Every other known
 * type goes to a fixed pool of two threads, so at most two of those execute at once while the rest
 * queue. Cancel, pause, lost-connection and credential-change events arrive through the event bus
 * registered in the constructor. Each tells the runner to stop, cancels its Future with
 * interruption and removes the entry. Every access to the map happens inside a method synchronized
 * on this instance, or one called only from such methods.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.jobrunner.pauseresume.SearchStateManager;
import com.zenrelix.ascema.agent.quarantine.QuarantineManager;
import com.zenrelix.ascema.agent.rt.endpoint.EndpointRTProtectionManager;
import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.PauseJobEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.jobrunner.IJobRunnerDelegate;
import com.zenrelix.ascema.core.jobrunner.LostConnectionEvent;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.ISearchStateManager;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.database.jobrunner.DatabaseSearchJobRunner;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class JobRunner {

    private static final Logger LOG = Logger.getLogger(JobRunner.class.getName());
    /**
     * An entry is added when a job is submitted and removed when it is stopped; finished jobs are
     * removed lazily on the next run call. A plain HashMap, so it relies on the synchronized
     * methods for thread safety.
     */
    private final Map<Job, Pair<IJobRunnerDelegate, Future<?>>> allJobs;
    
    private final ExecutorService immediateExecutor = Executors.newCachedThreadPool();
    
    /**
     * Caps concurrent retrieval, search, confirm, action, database and knowledge base jobs at two;
     * further submissions wait in the pool's queue.
     */
    private final ExecutorService searchJobExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService protectionJobexecutor = Executors.newCachedThreadPool();

    private final EndpointRTProtectionManager protectionManager;
    private final QuarantineManager qManager;

    public JobRunner() {
        allJobs = new HashMap<>();
        protectionManager = new EndpointRTProtectionManager();
        qManager = new QuarantineManager();
        EventBus.eventBus.register(this);
    }

    @Subscribe
    public synchronized void notifyCredentailsChange(SetCloudSettingsEvent ev) {
        LOG.log(Level.INFO, "Stopping any RT jobs running as cloud credentials are changing");
        //if device change or new host stop the RT 
        List<Job> toRemove = new ArrayList<>();
        for (Job j : allJobs.keySet()) {
            Pair<IJobRunnerDelegate, Future<?>> pair = allJobs.get(j);
            if (pair.getLeft() instanceof RTProtectDelegateRunner) {
               RTProtectDelegateRunner protectRunner = (RTProtectDelegateRunner)pair.getLeft();
               if (!protectRunner.supportsDeviceType(ev.getCredentials().getType()) 
                       || ev.isIsNewHost()) {
                stopJob(j, StopReason.PAUSE, "Device type or host changed");
                toRemove.add(j);
                LOG.log(Level.INFO, "Stopping RT job {0}", j.getDisplayName());
               }
            }
        }
        for (Job j : toRemove) {
            allJobs.remove(j);
        }
    }

    @Subscribe
    public void onJobLostCloudConnection(LostConnectionEvent ev) {
        doStopJob(ev.getJobId(), StopReason.LOST_CONNECTION, ev.getReason());
    }

    @Subscribe
    public void onJobCancel(CancelJobEvent ev) {
        doStopJob(ev.getJobId(), StopReason.CANCEL, "");
    }

    @Subscribe
    public void onJobPause(PauseJobEvent ev) {
        StopReason reason = StopReason.PAUSE;
        if (ev.isForQuietTime()) {
            reason = StopReason.QUIET_TIME;
        }
        doStopJob(ev.getJobId(), reason, "");
    }

    /**
     * Finds the job by task instance id; only the first match is stopped and removed. An unknown
     * id logs a warning and leaves the map unchanged.
     */
    private synchronized void doStopJob(String jobId, StopReason reason, String detail) {
        Job toremove = null;
        for (Job j :  allJobs.keySet()) {
            if (j.getTaskInstanceId().equals(jobId)) {
                stopJob(j, reason, detail);
                toremove = j;
                break;
            }
        }
        if (toremove != null) {
            allJobs.remove(toremove);
        } else {
            LOG.log(Level.WARNING, "Failed to find running job for {0}", reason);
        }
        LOG.log(Level.INFO, "Running {0} jobs", allJobs.size());
    }

    private void stopJob(Job j, StopReason reason, String detail) {
        Pair<IJobRunnerDelegate, Future<?>> delegateAndFuture = allJobs.get(j);
        // The runner gets the reason before its Future is cancelled. cancel(true) interrupts the
        // thread if the task is running and has no effect if it already completed.
        delegateAndFuture.getLeft().stopJob(reason, detail);
        Future<?> fut = delegateAndFuture.getRight();
        fut.cancel(true);
        LOG.log(Level.INFO, "{0} sent to {1}", new Object[]{reason, j});
    }

    /**
     * Interrupts running tasks and drops queued ones in all three pools, then stops the protection
     * manager; the job map is left untouched.
     */
    void stop() {
        searchJobExecutor.shutdownNow();
        protectionJobexecutor.shutdownNow();
        immediateExecutor.shutdownNow();
        protectionManager.stop();
    }

    synchronized void run(Job job, ServerUIDetails uidetails, IEndpointClientFac con) {
        Set<Job> toRemove = new HashSet<>();
        for (Map.Entry<Job, Pair<IJobRunnerDelegate, Future<?>>> entry : allJobs.entrySet()) {
            Job j = entry.getKey();
            IJobRunnerDelegate jobRunner = entry.getValue().getLeft();
            // A job whose task instance id matches a runner in a running state is not submitted
            // twice; that runner is sent notifyStart again. A runner with a null state is neither
            // treated as running nor pruned.
            if (j.getTaskInstanceId().equals(job.getTaskInstanceId()) && jobRunner.getState() != null
                    && jobRunner.getState().isRunning()) {
                LOG.log(Level.WARNING, "Job already running - not starting again {0}", job);
                allJobs.get(j).getLeft().notifyStart();
                return;
            } 
            else if (jobRunner.getState()!= null && jobRunner.getState().isFinished()) {
                toRemove.add(j);
            }
            
        }
        for (Job j : toRemove) {
            allJobs.remove(j);
            LOG.log(Level.INFO, "Remove finished job {0}", j);
        }
        BaseCommand command = job.command();
        ISearchStateManager ssMgr = SearchStateManager.getInstance();
        // Null UI details become an empty Optional for the WorkPackage.
        Optional<ServerUIDetails> uiOpt = uidetails == null ? Optional.empty() : Optional.of(uidetails);
        WorkPackage wp = new WorkPackage(ssMgr, job, uiOpt, con);

        switch (command.getCommandType()) {
            case RETRIEVAL: {
                RetrievalDelegateRunner runner = new RetrievalDelegateRunner(wp, protectionManager.getSyncFolderManager());
                // This case has braces, so its runner and f are local to the block and do not
                // clash with the names below.
                Future<?> f = searchJobExecutor.submit(runner);
                allJobs.put(job, Pair.of(runner, f));

                break;
            }
            case UNIFIED_SEARCH:
                UnifiedSearchDelegateRunner runner = new UnifiedSearchDelegateRunner(wp, protectionManager.getSyncFolderManager());
                // This f is declared without braces, so its scope runs to the end of the switch.
                // The CONFIRM and later cases assign it instead of declaring their own, and would
                // stop compiling if this case were wrapped in a block.
                Future<?> f = searchJobExecutor.submit(runner);
                allJobs.put(job, Pair.of(runner, f));
                break;
            case CONFIRM: {
                ConfirmDelegateRunner confirmRunner = new ConfirmDelegateRunner(wp, protectionManager);
                f = searchJobExecutor.submit(confirmRunner);
                allJobs.put(job, Pair.of(confirmRunner, f));
                break;
            }
            case PERFORM_ACTIONS: {
                PerformActionDelegateRunner actionRunner = new PerformActionDelegateRunner(wp);
                f = searchJobExecutor.submit(actionRunner);
                allJobs.put(job, Pair.of(actionRunner, f));
                break;
            }
            case PERFORM_DEFERRED_ACTION: {
                DeferredActionDelegateRunner deferredActionRunner = new DeferredActionDelegateRunner(wp);
                f = searchJobExecutor.submit(deferredActionRunner);
                allJobs.put(job, Pair.of(deferredActionRunner, f));
                break;
            }
            case PROTECT: {
                RTProtectDelegateRunner rtRunner = new RTProtectDelegateRunner(wp, protectionManager, qManager);
                // Protection runners have their own cached pool, so they never wait for a slot in
                // the two-thread search pool.
                f = protectionJobexecutor.submit(rtRunner);
                allJobs.put(job, Pair.of(rtRunner, f));
                break;
            }
            case QUARANTINE:
                QuarantineJobRunner quarantineRunner = new QuarantineJobRunner(wp,qManager);
                // Quarantine runs on the immediate pool, which starts a new thread whenever none
                // is idle.
                f = immediateExecutor.submit(quarantineRunner);
                allJobs.put(job, Pair.of(quarantineRunner, f));
                break;
                
            case DATABASE_SEARCH: {
                DatabaseSearchJobRunner databaseRunner = new DatabaseSearchJobRunner(wp);
                f = searchJobExecutor.submit(databaseRunner);
                allJobs.put(job, Pair.of(databaseRunner, f));
                break;
            }
            case KNOWLEDGEBASE_SEARCH:
                 // Knowledge base searches reuse the unified search runner.
                 UnifiedSearchDelegateRunner knowledgeBaseRunner = new UnifiedSearchDelegateRunner(wp, protectionManager.getSyncFolderManager());
                 f = searchJobExecutor.submit(knowledgeBaseRunner);
                 allJobs.put(job, Pair.of(knowledgeBaseRunner, f));
                 break;
            
            default:
                // An unknown command type submits nothing and adds no map entry.
                LOG.log(Level.WARNING, "Unknown job type {0}", command.getCommandType());

        }
        LOG.log(Level.INFO, "Running {0} jobs", allJobs.size());

    }

}
