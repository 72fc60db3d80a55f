/*
 * Builds and owns the agent's background components around one shared server connection. The
 * constructor creates and initialises them in sequence, run blocks the calling thread in the job
 * monitor's ping loop, and stop saves the pause/resume search state before shutting the other
 * components down.
 */
package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.classification.ClassificationModelMonitor;
import com.zenrelix.ascema.agent.jobrunner.CloudMonitorManager;
import com.zenrelix.ascema.agent.jobrunner.JobMonitor;
import com.zenrelix.ascema.agent.jobrunner.pauseresume.SearchStateManager;
import com.zenrelix.ascema.agent.serverconnection.ManagerRequestHandler;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.database.DatabaseMonitor;

public class LongRunningServices {

    private final CloudMonitorManager cloudMonitorMgr;
    private final JobMonitor jobFetcher;
    private final CacheManager caches;
    private final SearchStateManager pauseResume;
    private final DatabaseMonitor databaseMon;
    private final ClassificationModelMonitor modelMonitor;

    public LongRunningServices(IServerConnection serverConnection) {

        cloudMonitorMgr = new CloudMonitorManager(serverConnection);
        cloudMonitorMgr.init();

        jobFetcher = new JobMonitor(serverConnection);
        jobFetcher.init();

        // The handler is initialised but not kept in a field, so stop has nothing to call on it.
        new ManagerRequestHandler(serverConnection).init();

        // Caches and search state are process-wide singletons, so stopping them here affects every
        // other user of those instances.
        caches = CacheManager.getInstance();

        pauseResume = SearchStateManager.getInstance();

        databaseMon = new DatabaseMonitor(serverConnection);
        databaseMon.init();

        modelMonitor = new ClassificationModelMonitor(serverConnection);

    }

    public void run() {

        // runs the job monitor's ping loop on the calling thread
        jobFetcher.runPingLoop();

    }

    public void stop() {
        // Saved first, while the job monitor is still running.
        pauseResume.saveAll();
        jobFetcher.stop();
        caches.stop();
        databaseMon.stop();
        modelMonitor.stop();
        cloudMonitorMgr.stop();
    }

}
