/*
 * Runs a BaseJobRunner chosen by a subclass constructor on its own single-thread executor and
 * forwards stop, start notification and state calls to it. With no runner set, each call does
 * nothing and getState reports FAILED.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.IJobRunnerDelegate;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.endpointcommon.domain.JobState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseDelegateRunner implements IJobRunnerDelegate, Runnable{

    protected BaseJobRunner delegatedRunner = null;
    /**
     * Shut down by stopJob; a run call after that makes submit throw RejectedExecutionException.
     */
    private final ExecutorService exService = Executors.newSingleThreadExecutor();

    @Override
    public void stopJob(StopReason reason, String info) {
        if(delegatedRunner != null) {
            delegatedRunner.stopJob(reason, info);
        }
        // shutdown does not interrupt a job already running; stopping it is left to the runner's
        // own stopJob above.
        exService.shutdown();
    }

    @Override
    public void run() {
        if(delegatedRunner != null) {
            // Returns at once; the delegated runner executes on the executor thread.
            exService.submit(delegatedRunner);
        }
    }

    @Override
    public void notifyStart() {
        if(delegatedRunner != null) {
            delegatedRunner.notifyStart();
        }
    }

    @Override
    public JobState getState() {
        if(delegatedRunner != null) {
            return delegatedRunner.getState();
        }
        return JobState.FAILED;
    }
}
