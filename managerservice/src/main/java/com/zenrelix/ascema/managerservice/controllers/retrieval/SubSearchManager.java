package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.retrieval.CreateSubRepoCommand;
import com.zenrelix.ascema.managerdomain.retrieval.SubSearchCommand;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerevents.JobStateChangeEvent;
import com.zenrelix.ascema.managerevents.ResultsAvailableEvent;
import com.zenrelix.ascema.managerpersistence.StoredRetrievalResultStore;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * This class handles sub search and sub repo operations
 */
@Component
public class SubSearchManager {

    private static final Logger LOG = Logger.getLogger(SubSearchManager.class.getName());

    @Autowired
    private StoredRetrievalResultStore resultsStore;
    @Autowired
    private TaskManager taskManager;
    @Autowired
    private MatchesManager matchManager;
    @Autowired
    private DataPointManager pageCache;
    @Autowired
    @Qualifier("transactionManager")
    private PlatformTransactionManager txManager;


    /**
     * Given one of the tasks at the top level, give me the parent so I can make a new task under it
     * This might be a normal repo task instance
     * or it might be a sub search task - returns the parent sub search task ID
     */
    public Optional<TaskInstance> getSubSearchTasksParentForInstance(String retrievalTaskInstanceId) {

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(retrievalTaskInstanceId);

        if (!opt.isPresent()) {
            LOG.warning("No retrieval task to get sub search task");
        }

        return opt;
    }

    /**
     * Checks if a sub repo task with this name exists on this parent.
     * Returns true when the parent cannot be found.
     */
    public boolean templateExists(String parentTaskId, String name) {

        // Returning true when the parent is missing makes callers treat the name as taken,
        // blocking creation under an unknown parent.
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(parentTaskId);

        if (!opt.isPresent()) {
            LOG.log(Level.WARNING, "No retrieval task to get template exists {0}", parentTaskId);
            return true;
        }

        for (SubRepoTask ss : opt.get().getsubRepoTasks()) {

            // check name exists
            if (ss.getDisplayName().equals(name)) {
                return true;
            }
        }
        return false;

    }

    @Transactional(readOnly = true)
    public Optional<DataPointSlice> getResultsSlice(boolean forceRefresh, String taskId, String subSearchTaskId, String filterString, GroupBy groupby, int start, int rows) {

        // require FOUND file results only
        // do this with filter so it gets cached
        DataRequestFilter filter = new DataRequestFilter(
                filterString, Collections.singletonList(ResultStatus.FOUND.toString()),
                false,
                true);

        DataRequest dr = DataRequest.buildForInstances(
                Collections.singletonList(subSearchTaskId),
                filter, groupby, start, rows);

        return pageCache.getResultsSlice(dr);

    }

    @Transactional(readOnly = true)
    public List<DataPoint> getSubSlice(String taskId, String subSearchTaskId, String key, String filterString, GroupBy groupBy, int subStart, int subRows) {
        // require FOUND file results only
        // do this with filter so it gets cached
        DataRequestFilter filter = new DataRequestFilter(
                filterString, Collections.singletonList(ResultStatus.FOUND.toString()),
                false,
                true);

        DataRequest dr = DataRequest.buildForSubSlice(
                Collections.singletonList(subSearchTaskId),
                key, filter, groupBy, subStart, subRows);

        return pageCache.getSubSlice(dr);

    }

    // create new sub repo, being a copy of an existing repo
    /**
     * Given
     * 1. a parent repo choice (result set/repository)
     * 2. a subset list of results - or "all"
     * 3. check matches
     *
     * Create a "new current" result
     */
    @Async
    // no transaction, as in createRepoFromSearch; only reading a result's matches needs one
    public void createRepoFromRepo(SubRepoTask ssTask) {

        // This entry point only handles selection tasks; search tasks go through
        // createRepoFromSearch.
        if (!ssTask.isRepoFromSelected()) {
            LOG.severe("Not a repo from repo task!");
            return;
        }

        Optional<CreateSubRepoCommand> topt = ssTask.getCreateSubRepoCommand();

        if (!topt.isPresent()) {
            LOG.severe("no command in task?");
            return;
        }

        CreateSubRepoCommand command = topt.get();

        LOG.log(Level.INFO, "Start create repo from selected files {0}", ssTask.getDisplayName());
        JobStateChangeEvent ev = new JobStateChangeEvent(ssTask.getUid(), "", false, JobState.RUNNING, false);
        MessageBus.getBus().post(ev);

        // The parent is the result set OR another sub search task
        String parentObjectId;
        // Same parent rule as the search path: a non-empty parent sub repo id takes priority over
        // the parent instance id.
        if (ssTask.getParentSubRepoTaskId() != null && !ssTask.getParentSubRepoTaskId().isEmpty()) {
            parentObjectId = ssTask.getParentSubRepoTaskId();
        } else {
            parentObjectId = ssTask.getParentInstanceId();
        }

        AtomicInteger count = new AtomicInteger();
        AtomicInteger added = new AtomicInteger();

        // iterate over source results!
        List<RetrievalResultStored> list = resultsStore.getResultsForTaskInstance(parentObjectId);
        for (RetrievalResultStored rr : list) {
            count.incrementAndGet();

            try {
                // is this one selected?
                if (!command.isSelectAll() && !command.getPaths().contains(rr.getRepoPath())) {
                    continue;
                }

                // get the matches to save results
                List<RetrievalMatchStored> matches = new ArrayList<>();
                // Matches are copied rather than re-run, so the new result keeps exactly the
                // parent's matches.
                new TransactionTemplate(txManager).executeWithoutResult(tx -> matchManager
                        .getAllRetrievalResultsStream(rr.getId())
                        .forEach(match -> matches.add(new RetrievalMatchStored(match))));

                RetrievalResultStored newResult = new RetrievalResultStored(rr, ssTask.getUid());
                // Unlike the search path, the stored path is not replaced with the link returned
                // below, and the link is made from the repo path rather than the stored path.
                resultsStore.updateResult(newResult, matches);

                // create a link to the same file which will resolve when extracting the file
                this.createLinkToFile(rr.getRepoPath(), command.getDataFolder());

                // it's updated - refresh the results
                MessageBus.getBus().post(new ResultsAvailableEvent(newResult.getJobId(), newResult.getDeviceId()));

                added.incrementAndGet();

            } catch (IOException ex) {
                Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        ev = new JobStateChangeEvent(ssTask.getUid(), "", false, JobState.DONE, true);
        MessageBus.getBus().post(ev);

        LOG.log(Level.INFO, "Finished sub search task {0}.  Processed {1} Added {2}", new Object[]{ssTask.getDisplayName(), count.toString(), added.toString()});

    }

    // create new sub repo, being a copy of an existing repo
    /**
     * Given
     * 1. a parent repo choice (result set/repository)
     * 2. a search filter/patterns to match
     * 3. check matches
     *
     * Create a "new current" result
     */
    @Async
    // no transaction: each result commits before its data points' caches are cleared, else a
    // read during the run caches the uncommitted (empty) keys for ten minutes
    public void createRepoFromSearch(SubRepoTask ssTask) {

        // Any unexpected exception ends the job as FAILED; the early returns above exit without
        // posting any job state.
        try {
            if (!ssTask.isRepoFromSubSearch()) {
                LOG.severe("Not a sub search task!");
                return;
            }

            Optional<SubSearchCommand> topt = ssTask.getSubSearchCommand();

            if (!topt.isPresent()) {
                LOG.severe("no command in task?");
                return;
            }

            LOG.log(Level.INFO, "Start sub search {0}", ssTask.getDisplayName());
            JobStateChangeEvent ev = new JobStateChangeEvent(ssTask.getUid(), "", false, JobState.RUNNING, false);
            MessageBus.getBus().post(ev);

            // The parent is the result set OR another sub search task
            String parentObjectId;
            // A non-empty parent sub repo id wins, so a sub search can be nested under another sub
            // search; otherwise the parent task instance is the source.
            if (ssTask.getParentSubRepoTaskId() != null && !ssTask.getParentSubRepoTaskId().isEmpty()) {
                parentObjectId = ssTask.getParentSubRepoTaskId();
            } else {
                parentObjectId = ssTask.getParentInstanceId();
            }

            SubSearchCommand command = topt.get();
            Collection<PatternConfig> patternConfig = command.getSearchCommon().getPatterns();

            AtomicInteger count = new AtomicInteger();
            AtomicInteger added = new AtomicInteger();
            SubSearchRunner runner = new SubSearchRunner();

            // iterate over source results!
            List<RetrievalResultStored> list = resultsStore.getResultsForTaskInstance(parentObjectId);
            for (RetrievalResultStored rr : list) {
                count.incrementAndGet();

                // Date and extension filters are checked before parsing so excluded files are
                // never opened.
                if (this.shouldProcess(rr, topt.get())) {

                    try {
                        // get the matches to save results
                        List<PatternMatchResult> newMatches = runner.getMatching(Paths.get(rr.getStoredPath()), rr.getStoredFilename(), patternConfig);
                        if (!newMatches.isEmpty()) {

                            // Only files with at least one surviving match are copied into the new
                            // result set; the rest are counted but not added.
                            RetrievalResultStored newResult = new RetrievalResultStored(rr, ssTask.getUid());
                            // important - update the path for the new result
                            String newRepoPath = this.createLinkToFile(rr.getStoredPath(), command.getDataFolder());
                            newResult.setStoredPath(newRepoPath);
                            resultsStore.updateNewResult(newResult, newMatches);

                            // it's updated - refresh the results
                            MessageBus.getBus().post(new ResultsAvailableEvent(newResult.getJobId(), newResult.getDeviceId()));

                            added.incrementAndGet();

                        }
                    } catch (IOException ex) {
                        Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            ev = new JobStateChangeEvent(ssTask.getUid(), "", false, JobState.DONE, true);
            MessageBus.getBus().post(ev);

            LOG.log(Level.INFO, "Finished sub search task {0}.  Processed {1} Added {2}", new Object[]{ssTask.getDisplayName(), count.toString(), added.toString()});
        } catch (Exception ex) {
            Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
            JobStateChangeEvent ev = new JobStateChangeEvent(ssTask.getUid(), "", false, JobState.FAILED, true);
            MessageBus.getBus().post(ev);
        }

    }

    // determines if we should search this file for a match
    private boolean shouldProcess(RetrievalResultStored sr, SubSearchCommand command) {

        FileDates dates = sr.getFileDates();
        Optional<Instant> optCreate = dates.getCreated();

        // Created is optional in the stored dates while modified is not wrapped; null here means
        // no create-date filtering for this file.
        final Instant created = optCreate.isPresent() ? optCreate.get() : null;
        final Instant modified = dates.getModified();

        boolean datesOk = this.datesOK(
                command.getSearchCommon(),
                modified,
                created);
        if (!datesOk) {
            LOG.log(Level.INFO, "ignore {0} for dates", sr.getStoredPath());
            return false;
        }
        // check extensions
        if (!command.getSearchCommon().isAllFileExtensions()) {
            // add file extension restriction
            // get the extension
            String name = sr.getStoredFilename();
            try {
                // A name without a dot gives an empty extension, which only matches if the allowed
                // set holds an empty string; comparison is case-sensitive.
                String ext = FilenameUtils.getExtension(name);
                Set<String> fileExts = command.getSearchCommon().getExtensions();
                if (fileExts.contains(ext)) {
                    return true;
                } else {
                    LOG.log(Level.INFO, "ignore {0} for file extension", sr.getStoredPath());
                    return false;
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "{0} {1}", new Object[]{name, e.getMessage()});
                return false;
            }

        }

        return true;

    }

    /**
     * Are the passed dates within the dates allowed by the search filter?
     *
     * @param ftModify File modified time
     * @param ftCreate File created time
     */
    private boolean datesOK(SearchFilterCommon searchCommon, Instant ftModify, Instant ftCreate) {

        Instant startModify = null;
        Instant endModify = null;
        Instant startCreate = null;
        Instant endCreate = null;

        Optional<LocalDate> startcreateday = searchCommon.getStartCreateDate();
        ZoneOffset offset = OffsetDateTime.now().getOffset();
        
        // goes to start of day
        if (startcreateday.isPresent()) {
            // The offset is the JVM's current offset, taken once per call, so a filter date is
            // read as local midnight at the moment the search runs, not at the file's own date.
            startCreate = startcreateday.get().atStartOfDay().toInstant(offset);
        }
        Optional<LocalDate> endcreateday = searchCommon.getEndCreateDate();
        if (endcreateday.isPresent()) {
            // end date is inclusive
            endCreate = endcreateday.get().atStartOfDay().plusDays(1).toInstant(offset);
        }

        // goes to start of day
        Optional<LocalDate> startday = searchCommon.getStartModifyDate();
        if (startday.isPresent()) {
            startModify = startday.get().atStartOfDay().toInstant(offset);
        }
        Optional<LocalDate> endday = searchCommon.getEndModifyDate();
        if (endday.isPresent()) {
            // adjust to i) add day and 2) set time to 0
            // end date is inclusive
            endModify = endday.get().atStartOfDay().plusDays(1).toInstant(offset);
        }

        // A file with no modified time skips both modify bounds rather than being rejected.
        if (ftModify != null) {

            if (startModify != null && startModify.isAfter(ftModify)) {
                return false;
            }
            if (endModify != null && endModify.isBefore(ftModify)) {
                return false;
            }
        }

        // A file with no created time, including an empty Optional from the file dates, skips both
        // create bounds and is accepted.
        if (ftCreate != null) {
            if (startCreate != null && startCreate.isAfter(ftCreate)) {
                return false;
            }
            // Same inclusive test as the modify end bound: a time equal to the end instant is
            // kept.
            return endCreate == null || !endCreate.isBefore(ftCreate);
        }

        return true;
    }

    private String createLinkToFile(String storedPath, String dataFolder) throws IOException {

        File folder = new File(dataFolder);

        // make folder to store results
        if (!folder.exists()) {
            boolean OK = folder.mkdirs();
            if (!OK) {
                LOG.log(Level.WARNING, "Failed to create folder {0}", dataFolder);
                throw new IOException("Failed to create folder " + dataFolder);
            }
        }

        Path target = Paths.get(storedPath);
        // link back to the original extract, numbered if that name is taken by a different file
        Path link = Paths.get(folder.getAbsolutePath(), target.getFileName().toString());
        int n = 1;
        while (link.toFile().exists() && !Files.isSameFile(link, target)) {
            link = Paths.get(folder.getAbsolutePath(), n++ + "_" + target.getFileName().toString());
        }
        Path ret = null;

        // copy file - or softlink
        if (!link.toFile().exists()) {
            try {
                // Symlinks can fail on platforms or permissions that forbid them; a full copy is
                // the fallback, and a copy failure propagates as IOException.
                ret = Files.createSymbolicLink(link, target);
            } catch (IOException | SecurityException ex) {
                LOG.log(Level.INFO, "Failed to create symlink {0} - copying the file instead", ex.getLocalizedMessage());
                ret = Files.copy(target, link);
            }
        } else {
            ret = link.toAbsolutePath();
        }

        if (ret != null) {
            return ret.toString();
        }
        return "";

    }

}
