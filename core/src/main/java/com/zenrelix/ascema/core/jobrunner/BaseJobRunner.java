package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A job the agent runs, on a thread of its own, and the state the manager is told it is in.
 *
 * <p>The state only moves on: once the job is done, failed or cancelled nothing more is reported,
 * and once it has been stopped (paused, cancelled...) it is not reported running, nor done at the
 * end of its run, since the stop already reported the state it is left in. The same state is not reported twice
 * in a row, except running, which the manager may ask for again.
 */
public abstract class BaseJobRunner implements IJobRunnerDelegate, Runnable {

    private static final Logger LOG = Logger.getLogger(BaseJobRunner.class.getName());

    protected final WorkPackage workPack;
    protected final Job job;
    protected final IEndpointClientFac con;

    /**
     * Set once the job is stopped; null while it may run to its end.
     */
    protected volatile StopReason stopReason = null;
    /**
     * Read and changed only under this object's lock.
     */
    private JobState state = JobState.NOT_STARTED;
    /**
     * Sent with every state; an actions job sets the outcome of its actions here before it ends.
     */
    protected volatile ActionResult actionResult = ActionResult.createEmptyResult();

    protected BaseJobRunner(WorkPackage wp) {
        this.workPack = wp;
        this.job = wp.job();
        this.con = wp.con();
    }

    /**
     * Stops the job and reports the state it is left in: cancelled, paused, paused for quiet
     * time, or for a lost connection to its platform, lost connection. Subclasses stop their
     * work and then call this, or report the state themselves.
     */
    @Override
    public void stopJob(StopReason reason, String info) {
        // The reason is set before the state is reported, so a RUNNING or DONE reported afterwards
        // is dropped.
        stopReason = reason;
        switch (reason) {
            case CANCEL:
                notifyCanceled(null);
                break;
            case QUIET_TIME:
                notifyPausedForQuietTime(null);
                break;
            case PAUSE:
                notifyPaused(null);
                break;
            case LOST_CONNECTION:
                notifyUnavailable(null, info);
                break;
            // Any other reason only marks the job stopped, and reports nothing here.
            default:
                break;
        }
    }

    public boolean isStopped() {
        return stopReason != null;
    }

    @Override
    public synchronized JobState getState() {
        return state;
    }

    @Override
    public void notifyStart() {
        report(JobState.RUNNING, null, "");
    }

    /**
     * @param progress null for the job's progress now
     */
    protected void notifyDone(Progress progress) {
        report(JobState.DONE, progress, "");
    }

    protected void notifyFailed(Progress progress, String reason) {
        report(JobState.FAILED, progress, reason);
    }

    protected void notifyCanceled(Progress progress) {
        report(JobState.CANCELLED, progress, "");
    }

    protected void notifyPaused(Progress progress) {
        report(JobState.PAUSED, progress, "");
    }

    protected void notifyPausedForQuietTime(Progress progress) {
        report(JobState.PAUSED_QUIET_TIME, progress, "");
    }

    /**
     * The platform the job searches cannot be reached.
     */
    protected void notifyUnavailable(Progress progress, String reason) {
        report(JobState.LOST_CLOUD_CONNECTION, progress, reason);
    }

    /**
     * The progress reported with a state when none is given.
     */
    protected Progress getProgress() {
        // All counts zero. Subclasses that keep a place report their own progress.
        return new Progress(0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Called before a new state is reported, e.g. to stop counting the job's run time.
     */
    protected void onStateChange(JobState newState) {
    }

    /**
     * Waits for the connection to the manager when there is none, so the manager learns the
     * state once the agent is back.
     */
    private void report(JobState newState, Progress progress, String reason) {
        synchronized (this) {
            // A finished state is final. After a stop, neither RUNNING nor DONE is reported. The
            // same state twice in a row is dropped, except RUNNING.
            if (state.isFinished()
                    || ((newState == JobState.DONE || newState == JobState.RUNNING) && stopReason != null)
                    || (newState == state && newState != JobState.RUNNING)) {
                return;
            }
            // The state is set under the lock, but sending happens outside it. A wait for the
            // connection then does not block getState or other reports.
            state = newState;
        }
        onStateChange(newState);
        // Progress is taken after onStateChange, so it includes what that call counted.
        Progress toSend = progress == null ? getProgress() : progress;
        LOG.log(Level.INFO, "Job {0} {1} {2}", new Object[]{job.getDisplayName(), newState, toSend});
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isPresent()) {
            // The action result goes with every state, not only the last.
            client.get().updateJobState(job, newState, toSend, reason, actionResult);
        } else {
            LOG.log(Level.WARNING, "No connection to tell the manager job {0} is {1}",
                    new Object[]{job.getDisplayName(), newState});
        }
    }
}
