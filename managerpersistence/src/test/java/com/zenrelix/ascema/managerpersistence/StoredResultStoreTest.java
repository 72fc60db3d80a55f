/*
 * Stores search results with their matches and checks that stored matches and data point listings
 * follow each step. One test stores a result with two encrypted matches, lists the device's latest
 * data, sets every match's status, and deletes the task's results. The other test wraps the data
 * point repository in a proxy that pauses a by-file listing right after it reads the file paths,
 * then stores a result during that pause. It expects the paused listing to miss that result and
 * the next listing to show it. Both listings run inside read-only transactions. The static helpers
 * that register a device and task and build a result are also used by the concurrency test.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointManager;
import com.zenrelix.ascema.managerpersistence.results.datapoint.InstanceStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class StoredResultStoreTest extends PersistenceTestBase {

    private static final String FILE = "/home/bob/cards.xlsx";
    private static final String CARD = "4111 1111 1111 1111";

    @Autowired
    private StoredResultStore results;

    @Autowired
    private MatchesManager matches;

    @Autowired
    private DataPointManager dataPoints;

    @Autowired
    private InstanceStore instances;

    @Autowired
    private EndpointStore endpoints;

    @Autowired
    private TaskStore tasks;

    @Autowired
    private PlatformTransactionManager txManager;

    @Test
    void resultIsStoredWithItsMatchesAndTheirStatusChanges() throws Exception {
        String deviceId = UUID.randomUUID().toString();
        String taskId = registerDeviceAndTask(endpoints, tasks, deviceId);
        MatchingTextEncryptor enc = new MatchingTextEncryptor(deviceId);
        SearchResult found = result(deviceId, taskId, FILE);
        // These are two matches in one file, at locations 10 and 90, each encrypted with the
        // device's encryptor as it is added.
        found.addResults(List.of(
                new PatternMatchResult("card", "Card number", 10, CARD, Confidence.HIGH.ordinal()),
                new PatternMatchResult("card", "Card number", 90, "5500 0000 0000 0004", Confidence.MEDIUM.ordinal())), enc);

        // orElseThrow fails the test if the store returns an empty Optional, meaning the result
        // was not kept.
        SearchResultStored stored = results.storeNewResults(found).orElseThrow();

        List<MatchStored> storedMatches = results.getMatchesForResult(stored.getId());
        assertEquals(2, storedMatches.size());
        // The match is picked by location, so the test does not rely on the order in which matches
        // are returned.
        MatchStored first = storedMatches.stream().filter(m -> m.getLocation() == 10).findFirst().orElseThrow();
        // The text is kept only encrypted; its digest finds it and the device's key reads it.
        assertNotEquals(CARD, first.getMatchingText());
        assertEquals(enc.getDigestForPlainText(CARD), first.getMatchingTextDigest());
        // A new encryptor built from the same device id reads the text, so decrypting needs only
        // the id, not the instance that encrypted it.
        assertEquals(CARD, new MatchingTextEncryptor(deviceId).dec(first.getMatchingText()));
        // The test expects another device's key to give an empty string rather than throw.
        assertEquals("", new MatchingTextEncryptor("another-device").dec(first.getMatchingText()));

        // The device's latest results show the file with both matches.
        DataPointSlice slice = latestForDevice(deviceId, taskId, ResultStatus.FOUND);
        // There is one data point per file, and the file's two matches are its children, at 10 and
        // then 90.
        assertEquals(1, slice.getTotalAvailable());
        DataPoint file = slice.getDataPoints().get(0);
        assertEquals(FILE, file.getFilePath());
        assertEquals(List.of(10, 90), file.getChildren().stream().map(DataPoint::getLocation).toList());

        // The returned 2 is the number of matches whose status was changed.
        assertEquals(2, matches.setStatus(stored, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.FALSE_MATCH, "test data"));

        for (MatchStored m : results.getMatchesForResult(stored.getId())) {
            assertEquals(ResultStatus.CONFIRMED_RESOLVED, m.getStatus());
            assertEquals(ResultStatusReason.FALSE_MATCH, m.getResultStatusReason());
            assertEquals("test data", m.getCustomStatusReason());
            assertNotNull(m.getLastStatusChange());
        }
        // The data points follow the matches' new status.
        assertEquals(0, latestForDevice(deviceId, taskId, ResultStatus.FOUND).getTotalAvailable());
        assertEquals(1, latestForDevice(deviceId, taskId, ResultStatus.CONFIRMED_RESOLVED).getTotalAvailable());

        // The delete returns a future; get waits for it, so the checks below see the deletion
        // finished.
        results.deleteAllResultsForTaskInstance(taskId).get();
        assertTrue(results.getResult(stored.getId()).isEmpty());
        assertTrue(results.getMatchesForResult(stored.getId()).isEmpty());
        assertEquals(0, latestForDevice(deviceId, taskId, ResultStatus.CONFIRMED_RESOLVED).getTotalAvailable());
    }

    /**
     * A result stored while the task's listing is being read, after the listing read its files:
     * the next listing shows it (the listing must not keep the files it read before it).
     */
    @Test
    void resultStoredWhileTheListingIsReadIsInTheNextListing() throws Exception {
        String deviceId = UUID.randomUUID().toString();
        String taskId = registerDeviceAndTask(endpoints, tasks, deviceId);
        MatchingTextEncryptor enc = new MatchingTextEncryptor(deviceId);
        CountDownLatch filesRead = new CountDownLatch(1);
        CountDownLatch lateStored = new CountDownLatch(1);
        // The real repository is kept so the proxy can delegate to it and so the finally block can
        // put it back.
        IDataPointRepo repo = (IDataPointRepo) ReflectionTestUtils.getField(instances, "dpRepo");
        ReflectionTestUtils.setField(instances, "dpRepo", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDataPointRepo.class}, (proxy, method, args) -> {
                    Object ret;
                    try {
                        ret = method.invoke(repo, args);
                    } catch (InvocationTargetException e) {
                        // The real exception is rethrown rather than the reflection wrapper, so
                        // the listing sees the repository's own failures.
                        throw e.getCause();
                    }
                    // Only the first getAllFilePaths call pauses, and only after it has returned.
                    // At that point the listing already holds its file set, and later calls, such
                    // as the final listing, run without the pause.
                    if (method.getName().equals("getAllFilePaths") && filesRead.getCount() > 0) {
                        filesRead.countDown();
                        // The wait is bounded, so a failure on the main thread cannot leave the
                        // listing stuck.
                        lateStored.await(2, TimeUnit.SECONDS);
                    }
                    return ret;
                }));
        try {
            // The listing runs on another thread, so the main thread can store a result while it
            // is paused.
            CompletableFuture<DataPointSlice> listing = CompletableFuture.supplyAsync(() -> byFile(taskId));
            // This proceeds only once the listing has read its file paths.
            assertTrue(filesRead.await(10, TimeUnit.SECONDS));
            SearchResult late = result(deviceId, taskId, FILE);
            late.addResults(List.of(new PatternMatchResult("card", "Card number", 10, CARD, Confidence.HIGH.ordinal())), enc);
            results.storeNewResults(late).orElseThrow();
            lateStored.countDown();
            // The paused listing read its paths before the late result existed, so it must count
            // 0.
            assertEquals(0, listing.get(10, TimeUnit.SECONDS).getTotalAvailable());
        } finally {
            // The real repository is restored even on failure, so other tests in the same context
            // are unaffected.
            ReflectionTestUtils.setField(instances, "dpRepo", repo);
        }
        // A fresh listing reads the paths again and now finds the late file.
        assertEquals(1, byFile(taskId).getTotalAvailable());
    }

    private DataPointSlice byFile(String taskId) {
        DataRequestFilter filter = new DataRequestFilter("", List.of(ResultStatus.FOUND.name()), false, true);
        // The request asks for the first page of up to 10 entries for this one task instance,
        // grouped by file.
        DataRequest request = DataRequest.buildForInstances(List.of(taskId), filter, GroupBy.FILE, 0, 10);
        TransactionTemplate tx = new TransactionTemplate(txManager);
        tx.setReadOnly(true);
        return tx.execute(s -> dataPoints.getResultsSlice(request).orElseThrow());
    }

    /**
     * This saves a device registration, a template named after the device, and an instance of that
     * template. It returns the instance's uid, which every caller uses as the task id.
     */
    static String registerDeviceAndTask(EndpointStore endpoints, TaskStore tasks, String deviceId) {
        DeviceDetails details = new DeviceDetails();
        details.setDeviceId(deviceId);
        details.setHostname("laptop-1");
        endpoints.save(new DeviceRegistration(details, SettingsFile.getInstance().getUUID(), "manager"));
        TaskTemplate template = new TaskTemplate(new ConfirmCommand(), "Scan " + deviceId, JobPriority.MEDIUM, false);
        tasks.addTemplate(template);
        TaskInstance instance = TaskInstance.create(null, "alice", new ConfirmCommand(), template.getDisplayName(),
                JobPriority.MEDIUM, false, template, false, false);
        tasks.add(instance);
        return instance.getUid();
    }

    static SearchResult result(String deviceId, String taskId, String file) {
        Job job = new Job(deviceId, new byte[0], taskId, "Scan", JobPriority.MEDIUM, false, null, "alice", taskId,
                SettingsFile.getInstance().getUUID(), Optional.empty());
        // The result carries the given file path; the matches are added later by each caller.
        return new SearchResult(BaseResult.ResultType.SEARCH_RESULT, job, "laptop-1", file, "", "", "",
                NamedArea.none(), new FileDates(), "bob", "bob", "bob", "rw");
    }

    /**
     * As the results service asks for it: in a read-only transaction.
     */
    private DataPointSlice latestForDevice(String deviceId, String taskId, ResultStatus status) {
        DataRequestFilter filter = new DataRequestFilter("", List.of(status.name()), false, false);
        DataRequest request = DataRequest.buildForDeviceRequest(deviceId, 0, 10, filter);
        TransactionTemplate tx = new TransactionTemplate(txManager);
        tx.setReadOnly(true);
        // The request is limited to this task instance, so results stored by other tests are not
        // counted.
        return tx.execute(s -> dataPoints.getDeviceLatestSlice(request, List.of(taskId)).orElseThrow());
    }
}
