package com.zenrelix.ascema.core.rt;

import com.zenrelix.ascema.core.fileinfo.IFileInfo;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A real time protection job for a cloud platform: it runs monitor threads, one per part of the
 * platform watched, each on a thread of its own, until the job is stopped, and checks what they
 * find as it changes.
 */
public abstract class BaseRTSearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(BaseRTSearchJobRunner.class.getName());

    protected final RTSearchConfiguration searchConfig;
    /**
     * A cached pool gives each monitor its own thread with no cap. Daemon threads do not keep the
     * JVM alive after the job.
     */
    private final ExecutorService monitorExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RT monitor");
        t.setDaemon(true);
        return t;
    });

    protected BaseRTSearchJobRunner(WorkPackage wp) {
        // Throws ClassCastException unless the job's command is an RTCommand.
        super(wp, ((RTCommand) wp.job().command()).getConfig().getCommon());
        this.searchConfig = ((RTCommand) job.command()).getConfig();
    }

    /**
     * Starts a monitor thread, which the job stops with itself.
     */
    protected void runRTThread(IRTMonitorThread thread) {
        Future<?> f = monitorExecutor.submit(thread);
        // The future and the monitor are kept as a pair in allJobs, which waitForCompletion walks.
        allJobs.add(Pair.of(f, (IStoppable) thread));
    }

    /**
     * Waits until every monitor thread has ended.
     */
    protected void waitForCompletion() {
        for (Pair<Future<?>, IStoppable> piece : allJobs) {
            try {
                // Blocks on each monitor in the order they were started. A failed monitor is
                // logged and the wait moves on to the next.
                piece.getKey().get();
            } catch (InterruptedException ex) {
                // Returns without waiting for the rest. The interrupt is set again so the caller
                // still sees it.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException ex) {
                LOG.log(Level.WARNING, "Monitor thread failed", ex.getCause());
            }
        }
        // Reached only after every monitor ended. From here the executor accepts no new monitor.
        monitorExecutor.shutdown();
    }

    /**
     * The results for an item that changed.
     */
    protected List<SearchResult> getMatchesForRt(IFileInfo fi, NamedArea area, String userOrOtherName,
            boolean onlyFileNamePatterns) {
        return getMatches(null, fi, area, userOrOtherName, onlyFileNamePatterns);
    }

    /**
     * Whether an encrypted document is still checked, by its metadata: when the search has
     * metadata patterns.
     */
    public boolean checkMetadataWhenDocumentIsEncrypted() {
        return matcher.hasMetadataPatterns();
    }
}
