package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the jobs the manager sends, and keeps the agent's link to the manager alive.
 *
 * <p>The ping loop looks at the connection every few seconds: the connection pings the manager
 * when the last good ping is older than 30 seconds, and when the manager does not answer the loop
 * waits for the agent to connect and register again (the manager then sends its jobs anew).
 */
public class JobMonitor {

    private static final Logger LOG = Logger.getLogger(JobMonitor.class.getName());

    /**
     * Wait between connection checks, in milliseconds (10 s). A stop() can take up to this long to
     * end the loop.
     */
    static final long PING_LOOP_MS = 10_000;

    private final IServerConnection serverConnection;
    private final JobRunner jobRunner;
    private volatile boolean stop = false;

    public JobMonitor(IServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        this.jobRunner = new JobRunner();
    }

    public void init() {
        EventBus.eventBus.register(this);
    }

    @Subscribe
    public void onJobsAvailable(JobsAvailableEvent ev) {
        for (Job job : ev.getJobs()) {
            LOG.log(Level.INFO, "Job available {0}", job.getDisplayName());
            jobRunner.run(job, ev.getUidetails(), serverConnection);
        }
    }

    /**
     * Returns only when stopped.
     */
    public void runPingLoop() {
        // stop is volatile, so a stop() from another thread is seen on the next pass. Until then
        // the loop may still be blocked in waitReady or sleeping.
        while (!stop) {
            // stop is read again so a stop() that lands just after the while test does not start a
            // reconnect wait.
            if (serverConnection.getClient().isEmpty() && !stop) {
                LOG.info("No connection to the manager: reconnecting");
                try {
                    // Blocks until the connection's ready future completes. A failed reconnect is
                    // only logged, and the loop tries again after the next sleep.
                    serverConnection.waitReady().get();
                } catch (ExecutionException ex) {
                    LOG.log(Level.WARNING, "Reconnect failed {0}", ex.getMessage());
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored for the caller. The loop ends without setting
                    // stop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            try {
                Thread.sleep(PING_LOOP_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void stop() {
        stop = true;
        // the agent stops its event bus first
        com.google.common.eventbus.EventBus bus = EventBus.eventBus;
        // Unregistering is skipped when the shared bus field is null.
        if (bus != null) {
            bus.unregister(this);
        }
        jobRunner.stop();
    }
}
