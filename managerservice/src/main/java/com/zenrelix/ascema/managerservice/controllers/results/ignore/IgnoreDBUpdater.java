/*
 * Keeps the ignored flag on stored results in step with the ignore rules held by
 * PatternIgnoreController. Each change is queued as a job on one background thread, so jobs run
 * one at a time in the order they were submitted. Add and remove jobs set the flag by per-device
 * digest, remove-all clears it for a whole pattern, and a full check walks every stored result. A
 * job counter, guarded by this object's lock, keeps the settings dirty flag set while any job is
 * unfinished, so a startup that finds the flag set queues a full check from the constructor.
 */
package com.zenrelix.ascema.managerservice.controllers.results.ignore;

import com.zenrelix.ascema.domainmodelpublic.HashDigest;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerpersistence.DatabaseResultsStore;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.IgnoreJobComplete;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class IgnoreDBUpdater {
    private static final Logger LOG = Logger.getLogger(IgnoreDBUpdater.class.getName());
    
    private final DatabaseResultsStore store;
    private final PatternIgnoreController ignoreController;
    
    /**
     * With a single thread, a job never overlaps another and the full check never races an add or
     * remove job.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * Counts submitted jobs whose jobDone has not yet run. It is changed only inside the
     * synchronized addJob and jobDone. If a job throws before reaching jobDone, the count never
     * returns to zero.
     */
    private int jobCount = 0;

    public IgnoreDBUpdater(DatabaseResultsStore store, PatternIgnoreController ignoreController) {
        this.store = store;
        this.ignoreController = ignoreController;
        
        // did we shutdown before the DB was updated... then force a new run
        if (SettingsFile.getInstance().getDBIgnoreDirty()) {
            // This runs datapointIsIgnored on the controller, so the controller's ignore map must
            // already be loaded when this object is built.
            addJob(() -> runFullCheck());
        }
        
    }
    
    public void stop() throws Exception {
        // shutdownNow interrupts the running job and discards queued ones. Their jobDone never
        // runs, so the dirty flag stays set and the next startup runs a full check.
        executor.shutdownNow();
    }
    
    private synchronized void addJob(Runnable f) {        
        jobCount++;
        // The flag is set before submission, so a stop before the job finishes leaves it set.
        SettingsFile.getInstance().setDBIgnoreDirty(true);
        executor.submit(f);        
    }
    
    private synchronized void jobDone(IgnoreJobComplete evToSend) {
        jobCount--;
        // Example: two jobs queued gives a count of 2. The first finishing drops it to 1 and keeps
        // the flag. The second drops it to 0 and clears the flag.
        if (jobCount == 0) {
            SettingsFile.getInstance().setDBIgnoreDirty(false);
        }
        // The event is null only for the startup full check.
        if (evToSend != null) {
            MessageBus.getBus().post(evToSend);
        }
        LOG.log(Level.INFO, "Job Done for Ignore/Unignore {0}", evToSend);
    }
    
    void addIgnore(String patternDisplayName, String ignore) {
        LOG.log(Level.INFO, "createJob on add Ignore {0} {1}", new Object[]{patternDisplayName, ignore});
        // The event is built now but posted by jobDone only after the store update finishes.
        IgnoreJobComplete toSend = new IgnoreJobComplete(true, patternDisplayName, ignore);
        addJob(() -> setorUnsetIgnore(toSend, true, patternDisplayName, ignore));
    }
    
    void removeIgnore(String patternDisplayName, String ignore) {
        LOG.log(Level.INFO, "createJob on remove Ignore {0} {1}", new Object[]{patternDisplayName, ignore});
        IgnoreJobComplete toSend = new IgnoreJobComplete(false, patternDisplayName, ignore);
        addJob(() -> setorUnsetIgnore(toSend, false, patternDisplayName, ignore));
    }
    
    void removeAll(String patternDisplayName) {
        LOG.log(Level.INFO, "createJob on remove all Ignores {0}", new Object[]{patternDisplayName});
        // An empty ignore text in the event marks a remove-all.
        IgnoreJobComplete toSend = new IgnoreJobComplete(false, patternDisplayName, "");
        addJob(() -> removeAll(toSend, patternDisplayName));
    }

    private void setorUnsetIgnore(IgnoreJobComplete toSend, boolean set, String patternDisplayName, String ignore) {
        // The digest is recomputed for each device with an encryptor built from that device id.
        // Rows are matched on pattern, device and digest, never on plain text.
        for (String devId : store.getDistinctDeviceIds()) {
            MatchingTextEncryptor enc = new MatchingTextEncryptor(devId);
            HashDigest digest = enc.getDigestForPlainText(ignore);
            store.setIgnoreFlagForPatternAndDeviceAndDigest(set, patternDisplayName, devId, digest.hash());
        }
        jobDone(toSend);
    }

    private void removeAll(IgnoreJobComplete toSend, String patternDisplayName) {
        store.unsetIgnoreFlagForPattern(patternDisplayName);
        jobDone(toSend);
    }
    
    /**
     * scan through entire database, updating is-ignored flag where required.
     */
    private void runFullCheck() {
        LOG.info("run ignore check");

        int BATCH_SIZE = 100;

        // Pages are fetched 100 rows at a time. Example: 250 results are read as pages 0, 1 and 2,
        // holding 100, 100 and 50 rows.
        Page<DatabaseResultStored> slice = store.getPageOfResults(PageRequest.of(0, BATCH_SIZE));
        List<DatabaseResultStored> list = slice.getContent();
        processList(list);

        while (slice.hasNext()) {
            slice = store.getPageOfResults(slice.nextPageable());
            processList(slice.getContent());           
        }
        jobDone(null); // no event - its a startup, no UI to tell.
        
        LOG.info("run ignore check done");
    }
    
    private void processList(List<DatabaseResultStored> list) {
        int count = 0;
        for (DatabaseResultStored res : list) {
            // The stored pattern name is passed as the serialized name, so compound patterns are
            // checked on their inner matching part.
            boolean ignored = ignoreController.datapointIsIgnored(res.getPatternName(), res.getPatternDisplayName(), res.getDeviceId(), res.getMatchingText());
            // Only rows whose flag differs are written back; the count exists for the log line.
            if (ignored != res.isIgnored()) {
                res.setIgnored(ignored);
                count++;
                store.updateIgnoreFlag(res.getId(), res.isIgnored());
            }
        }

        if (count > 0) {
            LOG.log(Level.INFO, "updated {0} db results for ignore changes", count);
        }
    }
    
}
