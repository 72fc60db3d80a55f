/*
 * Checks pausing and resuming on a real five-file tree in a temporary folder: a folder iterator,
 * or a small job runner built on it, is stopped from inside its own per-file callback, and a
 * second run is started from the saved search state. The first test round-trips a SearchState
 * through serialisation directly. The job tests go through a StateManager that keeps live states
 * in one map and serialised copies in another, so clearing the live map makes the next getState
 * read the saved copy back. A proxy endpoint client records each job state the runner sends, so
 * the tests can assert their order.
 */
package com.zenrelix.ascema.core.jobrunner.pauseresume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.FolderIterator;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A search paused part way carries on where it was: what was searched before the pause is not
 * searched again, the file being searched when it stopped is, and the two runs together search
 * every file once. The place survives being saved to disk and read back, as across an agent
 * restart.
 */
class PauseResumeTest {

    @TempDir
    static Path working;

    /**
     * A fresh folder for each test, so every test starts from an unsearched tree.
     */
    @TempDir
    Path root;

    private List<Path> allFiles;
    /**
     * Shared with the proxy, which may be called from the runner's executor thread, so additions
     * are synchronized on the list.
     */
    private final List<JobState> statesSent = new ArrayList<>();

    @BeforeAll
    static void workingFolder() {
        System.setProperty(WorkingFolder.WORKING_FOLDER_PROPERTY, working.toString());
    }

    @BeforeEach
    void tree() throws IOException {
        // searched in this order: 5.txt, a/1.txt, a/2.txt, b/3.txt, b/c/4.txt
        allFiles = List.of(root.resolve("5.txt"), root.resolve("a/1.txt"), root.resolve("a/2.txt"),
                root.resolve("b/3.txt"), root.resolve("b/c/4.txt"));
        for (Path p : allFiles) {
            // Creates a, b and b/c as needed; for 5.txt the parent is the root, which already
            // exists.
            Files.createDirectories(p.getParent());
            Files.writeString(p, "text of " + p.getFileName());
        }
    }

    private static Job job() {
        SearchFilterCommon common = new SearchFilterCommon();
        // A job with a default filter and an empty endpoint configuration; the other
        // configurations are left null.
        return Job.createForUnitTests(new SearchCommand(
                new UnifiedSearchConfiguration(common, new EndpointSearchConfiguration(), null, null, null, null)));
    }

    /**
     * A connection that records the job states sent and accepts every result.
     */
    private IEndpointClientFac connection() {
        IEndpointClient client = (IEndpointClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEndpointClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateJobState")) {
                        synchronized (statesSent) {
                            // The second argument of updateJobState is the state being reported.
                            statesSent.add((JobState) args[1]);
                        }
                    }
                    // Methods returning boolean get true, so every result is accepted; all others
                    // get null.
                    return method.getReturnType() == boolean.class ? true : null;
                });
        return new IEndpointClientFac() {
            @Override
            public Optional<IEndpointClient> getClient() {
                return Optional.of(client);
            }

            @Override
            public Optional<IEndpointClient> getClientOrWait() {
                return Optional.of(client);
            }
        };
    }

    /**
     * Keeps states in memory and "on disk" in serialised form, as the agent's manager does;
     * forget() drops those in memory, as a restart of the agent would.
     */
    private static class StateManager implements ISearchStateManager {

        final Map<String, SearchState> states = new HashMap<>();
        final Map<String, byte[]> disk = new HashMap<>();

        @Override
        public synchronized SearchState getState(IEndpointClientFac serverCon, Job job) {
            String id = job.getTaskInstanceId();
            if (!states.containsKey(id)) {
                // A state is read back from disk only when none is live, which is how a state
                // survives forget().
                SearchState s = disk.containsKey(id) ? SerializationUtils.deserialize(disk.get(id))
                        : new SearchState(this, serverCon, job);
                // Every state made live, new or deserialised, is attached to this manager and the
                // connection.
                s.setServerCon(this, serverCon);
                states.put(id, s);
            }
            return states.get(id);
        }

        @Override
        public synchronized void save(String taskId) {
            SearchState s = states.get(taskId);
            if (s == null) {
                return;
            }
            // A complete state is dropped rather than written, so a finished job leaves nothing on
            // disk.
            if (s.isComplete()) {
                done(taskId);
            } else {
                disk.put(taskId, SerializationUtils.serialize(s));
            }
        }

        @Override
        public synchronized void saveAll() {
            // Iterates over a copy of the keys, because save can call done, which removes from
            // states.
            new HashSet<>(states.keySet()).forEach(this::save);
        }

        @Override
        public synchronized void done(String taskId) {
            states.remove(taskId);
            disk.remove(taskId);
        }

        @Override
        public synchronized void removeCanceled(String taskId) {
            done(taskId);
        }

        @Override
        public synchronized void deleteAllSavedForTesting() {
            states.clear();
            disk.clear();
        }

        synchronized void forget() {
            // Only the live map is cleared; the disk map keeps each saved state for the next
            // getState.
            states.clear();
        }
    }

    /**
     * Searches the tree with a folder iterator, handing each file to the handler.
     */
    private static class TreeRunner extends BaseSearchJobRunner {

        private final Path root;
        private final Consumer<Path> handler;

        TreeRunner(WorkPackage wp, Path root, Consumer<Path> handler) {
            super(wp, new SearchFilterCommon());
            this.root = root;
            this.handler = handler;
        }

        @Override
        public void run() {
            notifyStart();
            // Takes its place from the job's search state under the top level "endpoint" and the
            // root's path; no path is excluded, and each file is passed to the handler.
            FolderIterator it = new FolderIterator(root, sleepBetweenFilesMs, searchCommon,
                    searchState.addOrGetTopLevel("endpoint").addOrGetRootFolder(root.toString()),
                    p -> false, (file, attrs, onlyNames) -> handler.accept(file));
            allJobs.add(Pair.of(executor.submit(it), it));
            for (Pair<?, ?> piece : allJobs) {
                // Waits for every submitted piece; a failure or interruption becomes an
                // IllegalStateException, so the test fails.
                try {
                    ((java.util.concurrent.Future<?>) piece.getKey()).get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            executor.shutdown();
            // The tests below expect this to send PAUSED, CANCELLED or DONE, according to how the
            // run ended.
            notifyDone(searchState.getProgress());
        }
    }

    @Test
    void folderIteratorCarriesOnFromTheSavedPlace() {
        // No manager: this test saves nothing through one and serialises the state itself instead.
        SearchState state = new SearchState(null, connection(), job());
        SearchFolderState folder = state.addOrGetTopLevel("endpoint").addOrGetRootFolder(root.toString());
        List<Path> first = new ArrayList<>();
        // A one-element array, so the callback can reach the iterator it belongs to.
        FolderIterator[] it = new FolderIterator[1];
        it[0] = new FolderIterator(root, 0, new SearchFilterCommon(), folder, p -> false, (file, attrs, only) -> {
            first.add(file);
            // Stops while the third file, a/2.txt, is being handled; that file is still in the
            // first list.
            if (first.size() == 3) {
                it[0].stop(StopReason.PAUSE, "");
            }
        });
        it[0].run();
        assertEquals(allFiles.subList(0, 3), first);
        assertFalse(folder.isComplete());
        assertFalse(state.isComplete());

        // Serialising and reading back stands in for saving to disk and restarting.
        SearchState restored = SerializationUtils.deserialize(SerializationUtils.serialize(state));
        SearchFolderState again = restored.addOrGetTopLevel("endpoint").addOrGetRootFolder(root.toString());
        List<Path> second = new ArrayList<>();
        // Expected second run: a/2.txt, b/3.txt, b/c/4.txt, indexes 2 to 4 of allFiles.
        new FolderIterator(root, 0, new SearchFilterCommon(), again, p -> false, (file, attrs, only) -> second.add(file)).run();

        // the file searched when the pause came is searched again, and only it
        assertEquals(allFiles.subList(2, 5), second);
        assertTrue(again.isComplete());
        assertTrue(restored.isComplete());
        // Five files in all, although the handler was called six times, as a/2.txt was handed over
        // twice.
        assertEquals(5, restored.getProgress().getTotalFiles());
        assertEquals(100, restored.getProgress().getPercentageCompleteGuess());
    }

    @Test
    void pausedJobSentAgainAfterARestartSearchesOnlyWhatWasLeft() {
        StateManager mgr = new StateManager();
        IEndpointClientFac con = connection();
        Job job = job();
        List<Path> first = new ArrayList<>();
        TreeRunner[] runner = new TreeRunner[1];
        runner[0] = new TreeRunner(new WorkPackage(mgr, job, Optional.empty(), con), root, file -> {
            first.add(file);
            // Pauses during a/1.txt, the second file.
            if (first.size() == 2) {
                // the manager pauses the job while its second file is searched
                runner[0].stopJob(StopReason.PAUSE, "");
            }
        });
        runner[0].run();
        assertEquals(List.of(JobState.RUNNING, JobState.PAUSED), statesSent);
        assertEquals(allFiles.subList(0, 2), first);
        // The paused job's state was saved to the disk map.
        assertTrue(mgr.disk.containsKey(job.getTaskInstanceId()));

        // Simulates a restart, and clears the recorded states so only the second run's are
        // checked.
        mgr.forget();
        statesSent.clear();
        List<Path> second = new ArrayList<>();
        // The same job, hence the same task id, so getState finds the saved copy.
        new TreeRunner(new WorkPackage(mgr, job, Optional.empty(), con), root, second::add).run();

        assertEquals(List.of(JobState.RUNNING, JobState.DONE), statesSent);
        // The second run starts again at a/1.txt, the file being searched at the pause, and goes
        // to b/c/4.txt.
        assertEquals(allFiles.subList(1, 5), second);
        Set<Path> union = new HashSet<>(first);
        union.addAll(second);
        assertEquals(new HashSet<>(allFiles), union);
        // a job that ran to its end keeps no place
        assertFalse(mgr.disk.containsKey(job.getTaskInstanceId()));
        assertFalse(mgr.states.containsKey(job.getTaskInstanceId()));
    }

    @Test
    void cancelledJobKeepsNoPlace() {
        StateManager mgr = new StateManager();
        Job job = job();
        TreeRunner[] runner = new TreeRunner[1];
        runner[0] = new TreeRunner(new WorkPackage(mgr, job, Optional.empty(), connection()), root,
                file -> runner[0].stopJob(StopReason.CANCEL, ""));
        runner[0].run();

        assertEquals(List.of(JobState.RUNNING, JobState.CANCELLED), statesSent);
        // Neither map holds the cancelled task afterwards.
        assertFalse(mgr.disk.containsKey(job.getTaskInstanceId()));
        assertFalse(mgr.states.containsKey(job.getTaskInstanceId()));
    }
}
