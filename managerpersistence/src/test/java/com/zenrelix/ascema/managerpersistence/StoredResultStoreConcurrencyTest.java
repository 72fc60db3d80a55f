/*
 * Checks that results stored at the same moment from several threads are all kept and all counted
 * for their task instance. Each pool thread stores its results one by one and, for each result
 * kept, adds it to the event history, the way a listener does. A latch holds every thread until
 * all are submitted, so their stores overlap. Each thread returns how many stores came back
 * present. The main thread sums these counts and compares both the sum and the store's own count
 * with 8 × 10 = 80.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Results that arrive at once, stored from several threads as the manager's JMS listeners store
 * them (each result, then its event history), on a database that has stored none yet.
 */
class StoredResultStoreConcurrencyTest extends PersistenceTestBase {

    private static final int THREADS = 8;
    private static final int RESULTS_EACH = 10;

    /**
     * A fresh embedded database of its own, so that these are its first results (the pool's own
     * URL is bound after, and over, the base's spring.datasource.url).
     */
    @DynamicPropertySource
    static void freshDatabase(DynamicPropertyRegistry registry) {
        // Derby replaces the database only when the test database is not postgres. A missing
        // environment variable becomes the text "null" through String.valueOf, which does not
        // match, so Derby is also used then.
        if (!"postgres".equalsIgnoreCase(System.getProperty("ascema.test.db", String.valueOf(System.getenv("ASCEMA_TEST_DB"))))) {
            // The in-memory name differs from the base's, so this is a separate database that
            // holds no results yet; create=true makes it on the first connection.
            registry.add("spring.datasource.hikari.jdbc-url", () -> "jdbc:derby:memory:ascemafresh;create=true");
        }
    }

    @Autowired
    private StoredResultStore results;

    @Autowired
    private EventHistoryStore history;

    @Autowired
    private EndpointStore endpoints;

    @Autowired
    private TaskStore tasks;

    @Test
    void everyResultStoredAtOnceIsKept() throws Exception {
        String deviceId = UUID.randomUUID().toString();
        // Every thread stores its results against this one device and task instance, so the final
        // count covers all 80.
        String taskId = StoredResultStoreTest.registerDeviceAndTask(endpoints, tasks, deviceId);
        MatchingTextEncryptor enc = new MatchingTextEncryptor(deviceId);
        CountDownLatch start = new CountDownLatch(1);
        ExecutorService listeners = Executors.newFixedThreadPool(THREADS);
        List<Future<Integer>> stored = new ArrayList<>();
        for (int t = 0; t < THREADS; t++) {
            // This copy lets the lambda capture the index and gives each thread its own file
            // names, so none of the 80 paths repeats; for example, thread 3 and result 7 give
            // file3-7.txt.
            int thread = t;
            stored.add(listeners.submit(() -> {
                // Every thread blocks here until countDown, so their stores run together and do
                // not run in order of submission.
                start.await();
                int kept = 0;
                for (int i = 0; i < RESULTS_EACH; i++) {
                    SearchResult found = StoredResultStoreTest.result(deviceId, taskId, "/home/bob/file" + thread + "-" + i + ".txt");
                    found.addResults(List.of(new PatternMatchResult("card", "Card number", 3, "4111 1111 1111 1111", Confidence.HIGH.ordinal())), enc);
                    // A result counts only when the store returns it; an empty Optional means it
                    // was not kept.
                    if (results.storeNewResults(found).isPresent()) {
                        kept++;
                        try {
                            // The history is written only after the result and only for a result
                            // that was kept. A DataAccessException from it is swallowed, so kept
                            // counts results alone.
                            history.addNewResults(EventHistoryStoreTest.taskNames, found);
                        } catch (DataAccessException e) {
                            // The listener logs it and goes on: the result is kept.
                        }
                    }
                }
                return kept;
            }));
        }
        // This releases all eight threads at once, only after every task has been submitted.
        start.countDown();
        int kept = 0;
        for (Future<Integer> f : stored) {
            // get waits for each thread; an exception thrown inside a thread comes back here as an
            // ExecutionException and fails the test.
            kept += f.get();
        }
        listeners.shutdown();

        assertEquals(THREADS * RESULTS_EACH, kept);
        // This reads the count back from the database, so it also catches a store that reported
        // success but did not persist the result.
        assertEquals(THREADS * RESULTS_EACH, results.getResultCountsForTaskInstance(taskId));
    }
}
