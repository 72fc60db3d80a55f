/*
 * Builds the numbers shown on a dashboard: per-task-type totals with the latest run of each task,
 * and per-device result status totals with a ranked list of top devices. Task totals sit in a
 * single-entry Guava cache that reloads at most every 300 seconds. Device totals sit in a
 * StatusTotalAndTopDeviceCache keyed by each device's latest finished task ids, and an entry is
 * dropped when a ResultsStateChangeEvent for that device arrives on the MessageBus. At startup a
 * background thread fills both caches inside one transaction, so the first dashboard request is
 * usually served from cache.
 */
package com.zenrelix.ascema.managerservice.controllers.dashboard;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.dashboard.StatusTotalAndTopDevice;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.dto.DTOStatus;
import com.zenrelix.ascema.managerdomain.web.DashboardNumbers;
import com.zenrelix.ascema.managerdomain.web.TaskSummary;
import com.zenrelix.ascema.managerdomain.web.TaskTotals;
import com.zenrelix.ascema.managerdomain.web.TopDevice;
import com.zenrelix.ascema.managerevents.ResultsStateChangeEvent;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;
import com.zenrelix.ascema.managerservice.controllers.DatabaseSearchController;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.retrieval.RetrievalResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class DashboardManager {

    @Autowired
    private DeviceService endpointService;

    @Autowired
    private ResultsManager resultsManager;

    @Autowired
    private RetrievalResultsManager retrievalResultsManager;

    @Autowired
    private TaskManager taskManager;


    @Autowired
    private DatabaseSearchController dbManager;

    @Autowired
    private IDataPointRepo dpRepo;

    @Autowired
    @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;

    /**
     * Single background thread that runs the startup warm-up, so bean creation does not wait on
     * the database queries in init.
     */
    private ExecutorService startupExecutor = Executors.newSingleThreadExecutor();

    // used for number computations at startup.
    @PostConstruct
    public void afterPropertiesSet() throws Exception {

        // Submitted rather than called inline; the bus registration below happens straight away,
        // so status-change events can arrive while the warm-up is still running.
        startupExecutor.submit(() -> {
            init();
        });

        MessageBus.getBus().register(this);

    }

    @PreDestroy
    public void destroy() throws Exception {
        // Interrupts the warm-up if it is still running, then stops event delivery to this bean.
        startupExecutor.shutdownNow();

        MessageBus.getBus().unregister(this);

    }

    private void init() {
        // A programmatic transaction is used because init calls getDashboardNumbers on this object
        // directly, which goes around the Spring proxy, so its @Transactional annotation would not
        // apply.
        TransactionTemplate tmpl = new TransactionTemplate(txManager);

        tmpl.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                getTaskTotals();
                // The result is thrown away; the call only fills dashboardNumCache for later
                // requests.
                getDashboardNumbers(5);

            }
        });

    }

    @Subscribe
    public void onStatusChange(ResultsStateChangeEvent ev) {
        // Drops every cached entry for the device, so the next getDashboardNumbers call recomputes
        // that device from the repository.
        dashboardNumCache.clearForDevice(ev.getDeviceId());
    }

    /**
     * At most one entry, and it expires 300 seconds after it was loaded, so the totals can be up
     * to five minutes old.
     */
    private final LoadingCache<String, TaskTotals> taskTotalCache =CacheBuilder.newBuilder()
        .maximumSize(1)
        .expireAfterWrite(300, TimeUnit.SECONDS)
        .build(
                new CacheLoader<String, TaskTotals>() {
                    public TaskTotals load(String key) {
                        return getTaskTotalsPrivate();
                    }
                });

    public synchronized TaskTotals getTaskTotals() {
        try {
            // Only one entry ever exists, so any fixed key works, as long as every caller uses the
            // same one.
            return taskTotalCache.get("bob");
        } catch (ExecutionException ex) {
            // Guava does not cache a failed load, so after logging the error the next call tries
            // the load again. In the meantime callers get an empty TaskTotals.
            Logger.getLogger(DashboardManager.class.getName()).log(Level.SEVERE, null, ex);
            return new TaskTotals();
        }

    }

    /**
     * Handles unified searches, retrievals, database searches and RT instances in turn. For each
     * template, the total is its number of instance ids. Its summary comes from the latest
     * instance with at least one completed part. If there is no such instance, a placeholder is
     * added with the template uid, a null created time and zero counts.
     */
    private TaskTotals getTaskTotalsPrivate() {
        TaskTotals ret = new TaskTotals();

        List<TaskTemplate> searches = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.UNIFIED_SEARCH);
        for (TaskTemplate tt : searches) {
            ret.setSearchTotal(tt.getDisplayName(), tt.getInstanceIds().size());
            Optional<TaskInstance> opt = taskManager.getLatestInstanceForTemplateWhereOneCompleted(tt);
            if (opt.isPresent()) {
                TaskInstance ti = opt.get();
                // toIntExact throws ArithmeticException instead of truncating when the count is
                // larger than Integer.MAX_VALUE.
                long numResults = resultsManager.getResultsCountForTaskInstance(ti.getUid());
                // For searches the size is the instance's device count. For retrievals and
                // database searches it is the job count.
                int size = ti.getNumDevices();
                ret.addSearchLatest(new TaskSummary(ti.getUid(), tt.getDisplayName(), ti.getCreated(), size, Math.toIntExact(numResults)));
            } else {
                ret.addSearchLatest(new TaskSummary(tt.getUid(), tt.getDisplayName(), null, 0, 0));
            }

        }
        List<TaskTemplate> retreievals = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.RETRIEVAL);
        for (TaskTemplate tt : retreievals) {
            ret.setRetrievalTotal(tt.getDisplayName(), tt.getInstanceIds().size());
            Optional<TaskInstance> opt = taskManager.getLatestInstanceForTemplateWhereOneCompleted(tt);
            if (opt.isPresent()) {
                TaskInstance ti = opt.get();
                // intValue keeps only the low 32 bits, so a very large count is not rejected here
                // the way it is with toIntExact.
                int numResults = retrievalResultsManager.getResultsCountForTaskInstance(ti.getUid()).intValue();
                int size = ti.getNumberOfJobs();
                ret.addRetrievalLatest(new TaskSummary(ti.getUid(), tt.getDisplayName(), ti.getCreated(), size, numResults));
            } else {
                ret.addRetrievalLatest(new TaskSummary(tt.getUid(), tt.getDisplayName(), null, 0, 0));
            }

        }
        // RT instances are listed directly, not through templates. Each one counts as 1 under its
        // own display name and has no completion filter.
        List<TaskInstance> tis = taskManager.getAllRTInstances();
        for (TaskInstance ti : tis) {
            ret.setrtpTotal(ti.getDisplayName(), 1);
            long numResults = resultsManager.getResultsCountForTaskInstance(ti.getUid());
            int size = ti.getNumDevices();
            ret.addRtpLatest(new TaskSummary(ti.getUid(), ti.getDisplayName(), ti.getCreated(), size, Math.toIntExact(numResults)));
        }

        List<TaskTemplate> dbSearches = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.DATABASE_SEARCH);
        for (TaskTemplate tt : dbSearches) {
            ret.setDbTotal(tt.getDisplayName(), tt.getInstanceIds().size());
            Optional<TaskInstance> opt = taskManager.getLatestInstanceForTemplateWhereOneCompleted(tt);
            if (opt.isPresent()) {
                TaskInstance ti = opt.get();
                int numResults = dbManager.getResultsCountForTaskInstance(ti.getUid()).intValue();
                int size = ti.getNumberOfJobs();
                ret.addDbLatest(new TaskSummary(ti.getUid(), tt.getDisplayName(), ti.getCreated(), size, numResults));
            } else {
                ret.addDbLatest(new TaskSummary(tt.getUid(), tt.getDisplayName(), null, 0, 0));
            }

        }

        return ret;
    }

    /**
     * synchronized makes callers take turns on dashboardNumCache, which is a plain HashMap.
     */
    @Transactional(readOnly = true)
    public synchronized DashboardNumbers getDashboardNumbers(int numTopDevices) {
        DashboardNumbers ret = new DashboardNumbers();

        List<TopDevice> topDevices = new ArrayList<>();

        List<DeviceRegistration> devices = endpointService.getAllDevices(true);
        for (DeviceRegistration dr : devices) {
            // A device with no finished task instances is skipped. It adds nothing to the totals
            // or the top list.
            List<String> taskIds = resultsManager.getLatestInstancesForDeviceWhereJobIsFinished(dr.getDeviceId());
            if (!taskIds.isEmpty()) {
                // A hit needs the same device and an equal task id list, in the same order. A
                // newly finished task changes the list, so the lookup misses.
                Optional<StatusTotalAndTopDevice> opt = dashboardNumCache.get(taskIds, dr.getDeviceId());
                if (opt.isEmpty()) {
                    StatusTotalAndTopDevice totals = calculateRecord(taskIds, dr);
                    // A record with no matches is neither counted nor cached, so that device is
                    // recomputed on every call.
                    if (!totals.isIsEmpty()) {
                        ret.increment(totals.getStatusTotals());
                        topDevices.add(totals.getTopDevice());
                        // put removes the device's older entry first, so each device keeps at most
                        // one entry.
                        dashboardNumCache.put(taskIds, dr.getDeviceId(), totals);
                    }
                } else {
                    StatusTotalAndTopDevice totals = opt.get();
                    ret.increment(totals.getStatusTotals());
                    topDevices.add(totals.getTopDevice());
                }

            }

        }

        // Uses TopDevice's natural ordering.
        Collections.sort(topDevices);
        // Keeps the first numTopDevices entries. For example, 12 devices with 5 requested gives 5,
        // and 3 devices with 5 requested gives all 3. A negative argument makes subList throw.
        ret.setTopDevices(topDevices.subList(0, Math.min(numTopDevices, topDevices.size())));

        return ret;
    }

    /**
     * Every streamed row counts as one match, and the distinct row ids count the files with
     * matches. For example, rows with ids 7, 7 and 9 give 3 matches in 2 files.
     * ResultStatus.valueOf throws if a display status is not a constant name.
     */
    private StatusTotalAndTopDevice calculateRecord(List<String> taskIds, DeviceRegistration dr) {
        // AtomicLong gives the lambda below a counter it can change while the variable stays
        // effectively final.
        final AtomicLong totalMatches = new AtomicLong();
        Set<Long> filesWithMatches = new HashSet<>();
        StatusTotalAndTopDevice ret = new StatusTotalAndTopDevice();
        // try-with-resources closes the repository stream once it has been read.
        try (Stream<DTOStatus> statusStream = dpRepo.getStatusAndResultIdFromTaskIdsAndDeviceId(taskIds, dr.getDeviceId());) {
            statusStream.forEach(sr -> {
                filesWithMatches.add(sr.getId());
                ret.getStatusTotals().increment(ResultStatus.valueOf(sr.getDisplayStatus()), 1L);
                totalMatches.incrementAndGet();
            });
        }

        // we need at least one match.
        if (totalMatches.get() > 0) {
            // Device details are filled in only when there is at least one match. Otherwise the
            // record stays marked empty.
            ret.setIsEmpty(false);
            TopDevice td = ret.getTopDevice();
            td.setDeviceId(dr.getDeviceId());
            td.setDeviceType(dr.getDeviceType());
            td.setDeviceName(dr.hostNameOrCloudHost());
            td.setUsername(dr.getDeviceUserName());
            td.setManagerName(dr.getManagerName());
            td.setTotalFilesWithMatches(filesWithMatches.size());
            td.setTotalMatches(totalMatches.get());
        }
        return ret;
    }

    /**
     * Declared last, but field initializers run during construction, so it exists before any
     * method or event handler can use it.
     */
    private StatusTotalAndTopDeviceCache dashboardNumCache = new StatusTotalAndTopDeviceCache();
}
