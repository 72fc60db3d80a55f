package com.zenrelix.ascema.core.jobrunner.pauseresume;

import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.Progress;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Optional;

/**
 * The place a search job has reached, kept while it runs, saved when it is paused and read back
 * when the manager sends it again: its parts ({@link TopLevel}), each with its roots
 * ({@link SearchFolderState}), what has been counted, and how long it has run.
 *
 * <p>While the search runs, the counts are sent to the manager as the job's progress every few
 * seconds, and the state is saved each time a root is searched to its end. The connection and
 * the manager of states are not saved; they are given again when the state is read back.
 *
 * <p>The state and all it holds are guarded by this object's lock, which is also held while the
 * state is serialised, so it can be saved while iterators change it.
 */
public class SearchState implements Serializable {

    /**
     * Saved states are read back only under this same id. A state saved under a different id fails
     * to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Progress is sent at most this often while files are searched.
     */
    static final long PROGRESS_INTERVAL_MS = 5000;

    private String taskInstanceId;
    private String managerUUID;
    /**
     * Keyed by part name. Each TopLevel refers back to this state, so saving this state writes the
     * whole tree of parts and roots.
     */
    private HashMap<String, TopLevel> topLevels = new HashMap<>();
    /**
     * Run time of the runs before the current one.
     */
    private long durationMs = 0;

    /**
     * Not saved, so null after reading back until setServerCon. While null, progress is not sent
     * and the place is not saved.
     */
    private transient ISearchStateManager manager;
    private transient IEndpointClientFac serverCon;
    /**
     * When the current run started; 0 when not running.
     */
    private transient long runningSince = 0;
    /**
     * Starts at 0, so after a start or a read back the first file processed sends progress at
     * once.
     */
    private transient long lastProgressSent = 0;

    /**
     * For deserialisers that build objects field by field.
     */
    private SearchState() {
    }

    /**
     * The parts start empty, so isComplete is false until addOrGetTopLevel adds one.
     */
    public SearchState(ISearchStateManager manager, IEndpointClientFac serverCon, Job job) {
        this.manager = manager;
        this.serverCon = serverCon;
        this.taskInstanceId = job.getTaskInstanceId();
        this.managerUUID = job.getManagerUUID();
    }

    /**
     * Gives a state read back from disk its manager and connection.
     */
    public synchronized void setServerCon(ISearchStateManager manager, IEndpointClientFac serverCon) {
        this.manager = manager;
        this.serverCon = serverCon;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    /**
     * The part of the search with the name, e.g. "jira": the one kept from an earlier run, or a
     * new one.
     */
    public synchronized TopLevel addOrGetTopLevel(String name) {
        return topLevels.computeIfAbsent(name, n -> new TopLevel(this, n));
    }

    /**
     * Complete once it has parts and every one is complete.
     */
    public synchronized boolean isComplete() {
        // An empty state counts as not complete, so a job that has added no parts yet is never
        // reported finished.
        return !topLevels.isEmpty() && topLevels.values().stream().allMatch(TopLevel::isComplete);
    }

    /**
     * The totals so far, over this run and the earlier ones. Each root is a chunk of the work,
     * and the share of roots searched to their end is the guess of how far the search is.
     */
    public synchronized Progress getProgress() {
        long files = 0;
        long size = 0;
        int chunks = 0;
        int chunksComplete = 0;
        for (TopLevel top : topLevels.values()) {
            for (SearchFolderState folder : top.getRootFolders()) {
                files += folder.getProgress().getTotalFiles();
                size += folder.getProgress().getTotalSize();
                chunks++;
                if (folder.isComplete()) {
                    chunksComplete++;
                }
            }
        }
        // Integer division rounds down: 2 of 3 roots complete gives 66, and 100 only when every
        // root is complete.
        int percentage = chunks == 0 ? 0 : chunksComplete * 100 / chunks;
        // The current run's time so far is added, so progress sent mid-run grows without waiting
        // for runStopped.
        long duration = durationMs + (runningSince == 0 ? 0 : System.currentTimeMillis() - runningSince);
        // Sent in whole seconds, rounded down: 12999 ms gives 12.
        return new Progress(files, size, percentage, chunks, chunksComplete, 0, duration / 1000);
    }

    /**
     * A run of the job starts; its time counts from now.
     */
    public synchronized void runStarted() {
        // A second call while running keeps the first start time, so the run is not counted short.
        if (runningSince == 0) {
            runningSince = System.currentTimeMillis();
        }
    }

    /**
     * The run ended (done, paused, cancelled...): its time is added to the job's.
     */
    public synchronized void runStopped() {
        // A stop without a start, or a second stop, adds nothing.
        if (runningSince != 0) {
            durationMs += System.currentTimeMillis() - runningSince;
            runningSince = 0;
        }
    }

    /**
     * Sends the progress when the last was sent long enough ago. The connection is used outside
     * the lock, so a slow send does not hold up the other iterators.
     */
    void fileProcessed() {
        Progress toSend;
        synchronized (this) {
            long now = System.currentTimeMillis();
            // Nothing is sent while not running. With the 5000 ms interval, a file 4999 ms after
            // the last send is skipped.
            if (runningSince == 0 || now - lastProgressSent < PROGRESS_INTERVAL_MS) {
                return;
            }
            // Set before leaving the lock, so other iterators arriving in the same instant see it
            // and do not also send.
            lastProgressSent = now;
            toSend = getProgress();
        }
        sendProgress(toSend);
    }

    /**
     * A root was searched to its end (or reopened): the manager sees the new share at once, and
     * the place is saved.
     */
    void folderStateChanged() {
        Progress toSend;
        ISearchStateManager mgr;
        synchronized (this) {
            // Resets the interval, so the next fileProcessed waits a full PROGRESS_INTERVAL_MS.
            lastProgressSent = System.currentTimeMillis();
            toSend = getProgress();
            mgr = manager;
        }
        sendProgress(toSend);
        if (mgr != null) {
            // Called outside the lock. The save serialises this state, and writeObject takes the
            // lock again.
            mgr.save(taskInstanceId);
        }
    }

    private void sendProgress(Progress progress) {
        IEndpointClientFac con;
        synchronized (this) {
            // The connection may be replaced at any time by setServerCon on another thread, so it
            // is read under the lock.
            con = serverCon;
        }
        if (con == null) {
            return;
        }
        // Does not wait. When the agent is not connected this update is dropped, and the next one
        // carries the full totals again.
        Optional<IEndpointClient> client = con.getClient();
        if (client.isPresent()) {
            client.get().updateJobProgress(managerUUID, taskInstanceId, progress);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        synchronized (this) {
            // Keeps the snapshot whole: TopLevel changes its roots only under this same lock.
            out.defaultWriteObject();
        }
    }
}
