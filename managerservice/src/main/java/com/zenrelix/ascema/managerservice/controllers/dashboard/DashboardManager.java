/*
 * Serves the dashboard's aggregated figures: per-type task totals with the latest completed run of
 * each task template, and per-device match-status totals with a ranked list of top devices. Task
 * totals sit in a Guava cache under one fixed key and expire five minutes after loading. Device
 * figures are cached per device and task-id list, and a device's entries are dropped when a
 * ResultsStateChangeEvent for it arrives on the message bus. After construction, both caches are
 * warmed once on a background thread inside a transaction.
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
import org.springframework.transaction.annotation.Transactional;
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
     * A single-thread executor that only runs the startup warm-up; destroy shuts it down.
     */
    private ExecutorService startupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds per-device records keyed by the device's latest finished task ids; onStatusChange
     * evicts a device's entries, so the next dashboard call recomputes that device.
     */
    private StatusTotalAndTopDeviceCache dashboardNumCache = new StatusTotalAndTopDeviceCache();

    /**
     * Holds at most one entry, which expires five minutes after loading, so the totals shown may
     * lag task changes by up to that long. The loader runs on the thread that calls get.
     */
    private final LoadingCache<String, TaskTotals> taskTotalCache = CacheBuilder.newBuilder()
            .maximumSize(1)
            .expireAfterWrite(5 * 60, TimeUnit.SECONDS)
            .build(new CacheLoader<String, TaskTotals>() {
                @Override
                public TaskTotals load(String key) {
                    return getTaskTotalsPrivate();
                }
            });

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // The warm-up runs off the startup thread so bean initialization does not wait for the
        // database reads.
        startupExecutor.submit(() -> {
            init();
        });
        // Registering on the bus is what lets onStatusChange receive ResultsStateChangeEvent
        // posts.
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        // shutdownNow interrupts a warm-up that is still running rather than waiting for it to
        // finish.
        startupExecutor.shutdownNow();
        MessageBus.getBus().unregister(this);
    }

    private void init() {

        // init calls getDashboardNumbers on this object directly, which bypasses Spring's
        // @Transactional proxy, so the template opens the transaction that the streaming
        // repository query in calculateRecord runs in.
        TransactionTemplate tmpl = new TransactionTemplate(txManager);

        tmpl.executeWithoutResult((t) -> {
            getTaskTotals(); // just ensure cache is populated
            getDashboardNumbers(5);
        });
    }

    @Subscribe
    public void onStatusChange(ResultsStateChangeEvent ev) {
        // Only this device's cached records are evicted; other devices keep their cached totals.
        dashboardNumCache.clearForDevice(ev.getDeviceId());
    }

    /**
     * synchronized serializes callers, so at most one reload runs at a time.
     */
    public synchronized TaskTotals getTaskTotals() {
        try {
            // The key is a fixed constant, so every caller shares the single cached TaskTotals. A
            // load failure reported as ExecutionException is logged, and an empty TaskTotals is
            // returned without being put in the cache.
            return taskTotalCache.get("bob");
        } catch (ExecutionException ex) {
            Logger.getLogger(DashboardManager.class.getName()).log(Level.SEVERE, null, ex);
            return new TaskTotals();
        }
    }

    /**
     * Builds the totals fresh in four passes: unified search templates, retrieval templates,
     * real-time instances and database search templates. Each template contributes its instance
     * count under its display name, plus a summary of its latest instance that has at least one
     * completed job. A template with no such instance gets a placeholder summary carrying the
     * template uid, a null creation time and zero counts.
     */
    private TaskTotals getTaskTotalsPrivate() {
        TaskTotals ret = new TaskTotals();

        for (TaskTemplate tt : taskManager.getAllTemplatesOfType(BaseCommand.CommandType.UNIFIED_SEARCH)) {
            ret.setSearchTotal(tt.getDisplayName(), tt.getInstanceIds().size());
            Optional<TaskInstance> opt = taskManager.getLatestInstanceForTemplateWhereOneCompleted(tt);
            if (opt.isPresent()) {
                TaskInstance ti = opt.get();
                // Math.toIntExact throws ArithmeticException if the count exceeds the int range,
                // instead of truncating it.
                long numResults = resultsManager.getResultsCountForTaskInstance(ti.getUid());
                // Search summaries report the instance's device count, while retrieval and
                // database summaries report its number of jobs.
                int size = ti.getNumDevices();
                ret.addSearchLatest(new TaskSummary(ti.getUid(), tt.getDisplayName(), ti.getCreated(),
                        size, Math.toIntExact(numResults)));
            } else {
                ret.addSearchLatest(new TaskSummary(tt.getUid(), tt.getDisplayName(), null, 0, 0));
            }
        }

        for (TaskTemplate tt : taskManager.getAllTemplatesOfType(BaseCommand.CommandType.RETRIEVAL)) {
            ret.setRetrievalTotal(tt.getDisplayName(), tt.getInstanceIds().size());
            Optional<TaskInstance> opt = taskManager.getLatestInstanceForTemplateWhereOneCompleted(tt);
            if (opt.isPresent()) {
                TaskInstance ti = opt.get();
                // intValue narrows the count without a range check.
                int numResults = retrievalResultsManager.getResultsCountForTaskInstance(ti.getUid()).intValue();
                int size = ti.getNumberOfJobs();
                ret.addRetrievalLatest(new TaskSummary(ti.getUid(), tt.getDisplayName(), ti.getCreated(),
                        size, numResults));
            } else {
                ret.addRetrievalLatest(new TaskSummary(tt.getUid(), tt.getDisplayName(), null, 0, 0));
            }
        }
        // Real-time instances are listed directly rather than through templates; each adds a total
        // of 1 under its own display name and always gets a full summary.
        List<TaskInstance> tis = taskManager.getAllRTInstances();
        for (TaskInstance ti : tis) {
            ret.setrtpTotal(ti.getDisplayName(), 1);
            long numResults = resultsManager.getResultsCountForTaskInstance(ti.getUid());
            int size = ti.getNumDevices();
            ret.addRtpLatest(new TaskSummary(ti.getUid(), ti.getDisplayName(), ti.getCreated(),
                    size, Math.toIntExact(numResults)));
        }
        for (TaskTemplate tt : taskManager.getAllTemplatesOfType(BaseCommand.CommandType.DATABASE_SEARCH)) {
            ret.setDbTotal(tt.getDisplayName(), tt.getInstanceIds().size());
            Optional<TaskInstance> opt = taskManager.getLatestInstanceForTemplateWhereOneCompleted(tt);
            if (opt.isPresent()) {
                TaskInstance ti = opt.get();
                int numResults = dbManager.getResultsCountForTaskInstance(ti.getUid()).intValue();
                int size = ti.getNumberOfJobs();
                ret.addDbLatest(new TaskSummary(ti.getUid(), tt.getDisplayName(), ti.getCreated(),
                        size, numResults));
            } else {
                ret.addDbLatest(new TaskSummary(tt.getUid(), tt.getDisplayName(), null, 0, 0));
            }
        }
        return ret;
    }

    /**
     * Sums status totals over the devices returned by getAllDevices(true) that have finished task
     * instances, and ranks their top-device entries. A device's record comes from the cache when
     * the same task-id list was seen before; otherwise it is computed by streaming its data
     * points. The method runs in a read-only transaction when called through the Spring proxy, and
     * synchronized stops concurrent calls from reading and filling the device cache at the same
     * time.
     */
    @Transactional(readOnly = true)
    public synchronized DashboardNumbers getDashboardNumbers(int numTopDevices) {
        DashboardNumbers ret = new DashboardNumbers();
        List<TopDevice> topDevices = new ArrayList<>();
        List<DeviceRegistration> devices = endpointService.getAllDevices(true);

        for (DeviceRegistration dr : devices) {
            // A device with no finished instances is skipped and adds nothing to the totals.
            List<String> taskIds = resultsManager.getLatestInstancesForDeviceWhereJobIsFinished(dr.getDeviceId());
            if (!taskIds.isEmpty()) {
                Optional<StatusTotalAndTopDevice> opt = dashboardNumCache.get(taskIds, dr.getDeviceId());
                StatusTotalAndTopDevice totals;
                if (opt.isEmpty()) {
                    // Records with no matches are neither added nor cached, so such devices are
                    // recomputed on every call.
                    totals = calculateRecord(taskIds, dr);
                    // only non-empty records are counted and cached
                    if (!totals.isIsEmpty()) {
                        ret.increment(totals.getStatusTotals());
                        topDevices.add(totals.getTopDevice());
                        dashboardNumCache.put(taskIds, dr.getDeviceId(), totals);
                    }
                } else {
                    totals = opt.get();
                    ret.increment(totals.getStatusTotals());
                    topDevices.add(totals.getTopDevice());
                }
            }
        }

        // The order comes from TopDevice's own compareTo.
        Collections.sort(topDevices);
        // Keeps the first numTopDevices entries: a count of 5 with 8 ranked devices keeps the
        // first 5, and 5 with 3 keeps all 3. The result is a subList view of the local list, and a
        // negative count makes subList throw.
        ret.setTopDevices(topDevices.subList(0, Math.min(numTopDevices, topDevices.size())));
        return ret;

    }

    /**
     * Each streamed row counts once toward the total matches and once toward its status, while
     * files are counted by distinct id, so rows with ids 7, 7 and 9 give 3 matches in 2 files.
     * With no rows, isEmpty is never set to false and the TopDevice fields stay unset.
     */
    private StatusTotalAndTopDevice calculateRecord(List<String> taskIds, DeviceRegistration dr) {
        // AtomicLong gives the forEach lambda a counter it can update, since the locals it
        // captures must be effectively final.
        AtomicLong totalMatches = new AtomicLong();
        Set<Long> filesWithMatches = new HashSet<>();
        StatusTotalAndTopDevice ret = new StatusTotalAndTopDevice();

        // calculate this by reading in each row, done with a stream to keep memory allocation low
        try (Stream<DTOStatus> statusStream = dpRepo.getStatusAndResultIdFromTaskIdsAndDeviceId(taskIds, dr.getDeviceId())) {
            // The try-with-resources closes the repository stream once iteration ends.
            statusStream.forEach(sr -> {
                filesWithMatches.add(sr.getId());
                // ResultStatus.valueOf throws IllegalArgumentException if the display status does
                // not name a constant.
                ret.getStatusTotals().increment(ResultStatus.valueOf(sr.getDisplayStatus()), 1L);
                totalMatches.incrementAndGet();
            });
        }

        if (totalMatches.get() > 0) {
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

}
