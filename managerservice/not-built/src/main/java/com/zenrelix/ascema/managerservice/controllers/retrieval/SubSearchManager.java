/*
 * Builds derived result sets from a parent task's stored results and serves paged views of them. A
 * set is built either by copying chosen results with their matches or by re-running pattern
 * searches over the results' files. Both builders take the parent's results, filter them, and save
 * a copy tagged with the sub task's uid. For each result they add, they put a symlink or copy of
 * the file in the command's data folder and post a ResultsAvailableEvent. The read methods wrap
 * the single sub task id in a DataRequest limited to FOUND results and pass it to the page cache.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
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
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SubSearchManager {

    private static final Logger LOG = Logger.getLogger(SubSearchManager.class.getName()) ;

    // Repo access
    @Autowired
    private StoredRetrievalResultStore resultsStore;

    @Autowired
    private TaskManager taskManager;

    /**
     * Source of the parent's stored matches, streamed by result id when results are copied.
     */
    @Autowired
    private MatchesManager matchManager;

    /**
     * Serves the paged slices and sub-slices; the read methods here and in RetrievalResultsManager
     * both reach it through DataRequest objects.
     */
    @Autowired
    private DataPointManager pageCache;

    /**
     * An absent task is only logged; the empty Optional goes back to the caller unchanged.
     */
    public Optional<TaskInstance> getSubSearchTasksParentForInstance(String retrievalTaskInstanceId) {
        final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(retrievalTaskInstanceId);
        if(!opt.isPresent()) {
            LOG.warning("No retrieval task to get sub search task");
        }
        return opt;
    }

    /**
     * Reports whether a sub repo task of the parent already uses the display name. A missing
     * parent also yields true, so the name counts as taken. Names are compared with equals, so
     * matching is exact and case-sensitive.
     */
    public boolean templateExists(String parentTaskId, String name) {
        final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(parentTaskId);
        if(!opt.isPresent()) {
            LOG.log(Level.WARNING, "No retrieval task to get template exists {0}", parentTaskId);
            return true;
        }
        for(final SubRepoTask ss : opt.get().getsubRepoTasks()) {
            if(ss.getDisplayName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a request for the one sub task id that keeps only FOUND results matching the filter
     * text, grouped by groupby and paged from start for rows entries.
     */
    @Transactional(readOnly = true)
    public Optional<DataPointSlice> getResultsSlice(boolean forceRefresh, String taskId, String subSearchTaskId,final String filterString, GroupBy groupby, int start, int rows) {
        final DataRequestFilter filter = new DataRequestFilter(filterString, Collections.singletonList(ResultStatus.FOUND.toString()), false, true);
        final DataRequest dr = DataRequest.buildForInstances(Collections.singletonList(subSearchTaskId), filter, groupby, start, rows);
        return pageCache.getResultsSlice(dr);
    }

    /**
     * Uses the same FOUND-only filter as getResultsSlice but asks for the entries under one group
     * key, paged by subStart and subRows.
     */
    @Transactional(readOnly = true)
    public List<DataPoint> getSubSlice(String taskId, String subSearchTaskId, String key,final String filterString, GroupBy groupBy, int subStart, int subRows) {
        final DataRequestFilter filter = new DataRequestFilter(filterString, Collections.singletonList(ResultStatus.FOUND.toString()), false, true);
        final DataRequest dr = DataRequest.buildForSubSlice(Collections.singletonList(subSearchTaskId), key, filter, groupBy, subStart, subRows);
        return pageCache.getSubSlice(dr);
    }

    /**
     * Copies chosen parent results, with their stored matches, into the sub task. When called
     * through the Spring proxy the caller returns at once, and problems only reach the log.
     */
    @Async
    @Transactional(readOnly = false)
    public void createRepoFromRepo(SubRepoTask ssTask) {

        // Nothing runs unless the task is the repo-from-selected kind and carries its
        // CreateSubRepoCommand.
        if(!ssTask.isRepoFromSelected()) {
            LOG.severe("Not a repo from repo task!");
            return;
        }

        final Optional<CreateSubRepoCommand> topt = ssTask.getCreateSubRepoCommand();
        if(!topt.isPresent()) {
            LOG.severe("no command in task?");
            return;
        }

        final CreateSubRepoCommand command = topt.get();


        LOG.log(Level.INFO, "Start create repo from selected files {0}", ssTask.getDisplayName());

        // A non-empty parent sub task id takes precedence, so sub repos can be built from other
        // sub repos; otherwise results come from the top task instance.
        final String parentObjectId;
        if(ssTask.getParentSubRepoTaskId() != null && !ssTask.getParentSubRepoTaskId().isEmpty()) {
            // parent is subsearch task
            parentObjectId = ssTask.getParentSubRepoTaskId();
        }
        else {
            // parent is top instance
            parentObjectId = ssTask.getParentInstanceId();
        }


       // Processed counts every parent result; added counts only those actually copied.
       final AtomicInteger count = new AtomicInteger();
       final AtomicInteger added = new AtomicInteger();

       final List<RetrievalResultStored> list = resultsStore.getResultsForTaskInstance(parentObjectId);
        for(final RetrievalResultStored rr : list) {
            count.incrementAndGet();
            try {
                // Select-all takes every result; otherwise a result is taken only when its repo
                // path is exactly one of the command's paths.
                if (command.isSelectAll() || command.getPaths().contains(rr.getRepoPath())) {
                    final List<RetrievalMatchStored> matches = new ArrayList<>();
                    // Each streamed match is passed to the RetrievalMatchStored constructor, and
                    // the new objects are saved with the new result.
                    matchManager.getAllRetrievalResultsStream(rr.getId()).forEach(match->matches.add(new RetrievalMatchStored(match)));


                    // The copy is saved before the link is made. An IOException from linking
                    // therefore leaves it stored, but it gets no event and is not counted as
                    // added; the loop then moves on to the next result.
                    final RetrievalResultStored newResult =  new RetrievalResultStored(rr, ssTask.getUid());
                    resultsStore.updateResult(newResult, matches);

                    // make a link to the file
                    createLinkToFile(rr.getRepoPath(), command.getDataFolder());

                    // notify others that results are available
                    MessageBus.getBus().post(new ResultsAvailableEvent(newResult.getJobId(), newResult.getDeviceId()));

                    added.incrementAndGet();
                }
            }
            catch (IOException ex) {
                Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        LOG.log(Level.INFO,"Finished sub search task {0}.  Processed {1} Added {2}", new Object [] {ssTask.getDisplayName(), count.toString(), added.toString()});
    }


    /**
     * Re-runs the command's patterns over the parent's stored files and keeps only files with at
     * least one surviving match. It runs async like createRepoFromRepo. The outer catch logs any
     * other exception, which ends the run for the remaining results.
     */
    @Async
    @Transactional(readOnly = false)
    public void createRepoFromSearch(SubRepoTask ssTask) {

        try {
            if (!ssTask.isRepoFromSubSearch()) {
                LOG.severe("Not a sub search task!");
                return;
            }


            final Optional<SubSearchCommand> topt = ssTask.getSubSearchCommand();
            if (!topt.isPresent()) {
                LOG.severe("no command in task?");
                return;
            }

            LOG.log(Level.INFO, "Start sub search {0}", ssTask.getDisplayName());

            final String parentObjectId;
            if (ssTask.getParentSubRepoTaskId() != null && !ssTask.getParentSubRepoTaskId().isEmpty()) {
                // parent is subsearch task
                parentObjectId = ssTask.getParentSubRepoTaskId();
            } else {
                // parent is top instance
                parentObjectId = ssTask.getParentInstanceId();
            }


            final SubSearchCommand command = topt.get();
            // One pattern list is applied to every file.
            final Collection<PatternConfig> patternConfig = command.getSearchCommon().getPatterns();

            final AtomicInteger count = new AtomicInteger();
            final AtomicInteger added = new AtomicInteger();

            // One runner serves the whole run, so its per-path cache means a stored path shared by
            // several results is parsed and matched once.
            final SubSearchRunner runner = new SubSearchRunner();
            final List<RetrievalResultStored> list = resultsStore.getResultsForTaskInstance(parentObjectId);

            for (final RetrievalResultStored rr : list) {
                count.incrementAndGet();
                // The date and extension filters come from the command's search settings; a
                // skipped file counts as processed but not as added.
                if (shouldProcess(rr, topt.get())) {
                    try {
                        // Matching reads the stored copy of the file, not the repo path.
                        final List<PatternMatchResult> newMatches = runner.getMatching(Paths.get(rr.getStoredPath()), rr.getStoredFilename(), patternConfig);
                        if (!newMatches.isEmpty()) {

                            final RetrievalResultStored newResult = new RetrievalResultStored(rr, ssTask.getUid());
                            // Unlike createRepoFromRepo, the new result is pointed at the link in
                            // the data folder and saved with the fresh matches through
                            // updateNewResult. Linking happens first here, so a linking failure
                            // saves nothing for that file.
                            String newRepoPath = createLinkToFile(rr.getStoredPath(), command.getDataFolder());
                            newResult.setStoredPath(newRepoPath);

                            resultsStore.updateNewResult(newResult, newMatches);

                            // notify others that results are available
                            MessageBus.getBus().post(new ResultsAvailableEvent(newResult.getJobId(), newResult.getDeviceId()));

                            added.incrementAndGet();

                        }
                    }
                    catch (IOException ex) {
                        Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }

            LOG.log(Level.INFO,"Finished sub search task {0}.  Processed {1} Added {2}", new Object [] {ssTask.getDisplayName(), count.toString(), added.toString()});
        }
        catch(Exception ex) {
            Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns false on the first failing check. Dates are checked first, then the extension,
     * unless all extensions are allowed.
     */
    private boolean shouldProcess(RetrievalResultStored sr, SubSearchCommand command) {
        final FileDates dates = sr.getFileDates();
        final Optional<Instant> optCreate = dates.getCreated();
        // An absent creation time becomes null, which makes datesOK skip the creation bounds.
        final Instant created = optCreate.isPresent()?optCreate.get(): null;
        final Instant modified = dates.getModified();
        final boolean datesOk = datesOK(command.getSearchCommon(), modified, created);
        if(!(datesOk)) {
            LOG.log(Level.INFO, "ignore {0} for dates", sr.getStoredPath());
            return false;
        }

        if(!command.getSearchCommon().isAllFileExtensions()) {
           final String name = sr.getStoredFilename();
            try {
                // FilenameUtils returns the extension without its dot ("a.tar.gz" gives "gz",
                // "README" gives ""), and that string is looked up as-is in the configured set.
                final String ext = FilenameUtils.getExtension(name);
                final Set<String> fileExts = command.getSearchCommon().getExtensions();
                if(fileExts.contains(ext)) {
                    return true;
                }
                LOG.log(Level.INFO, "ignore {0} for file extension", sr.getStoredPath());
                return false;
            }
            catch(Exception e) {
                LOG.log(Level.WARNING,"{0} {1}", new Object[]{name, e.getMessage()});
                return false;
            }
        }

        return true;
    }

    // Utils

    private boolean datesOK(SearchFilterCommon searchCommon, Instant ftModify, Instant ftCreate) {
        // Day bounds become instants: a start day maps to its midnight and an end day to the next
        // midnight, so the whole end day is included. For example, a file modified at 23:59 on end
        // day D passes, because the bound is midnight after D.
        Instant startModify = null;
        Instant endModify = null;
        Instant startCreate = null;
        Instant endCreate = null;
        final Optional<LocalDate> startcreateday = searchCommon.getStartCreateDate();
        // The offset is read once from the current time and applied to all four bounds, so days
        // that fall under a different daylight-saving offset are still converted with today's
        // offset.
        final ZoneOffset offset = OffsetDateTime.now().getOffset();
        if (startcreateday.isPresent()) {
            startCreate = startcreateday.get().atStartOfDay().toInstant(offset);
        }
        final Optional<LocalDate> endcreateday = searchCommon.getEndCreateDate();
        if (endcreateday.isPresent()) {
            endCreate = endcreateday.get().atStartOfDay().plusDays(1).toInstant(offset);
        }
        final Optional<LocalDate> startday = searchCommon.getStartModifyDate();
        if (startday.isPresent()) {
            startModify = startday.get().atStartOfDay().toInstant(offset);
        }
        final Optional<LocalDate> endday = searchCommon.getEndModifyDate();
        if (endday.isPresent()) {
            endModify = endday.get().atStartOfDay().plusDays(1).toInstant(offset);
        }

        // A bound is checked only when both it and the file time exist. A file time exactly on a
        // bound passes, because isAfter and isBefore are strict.
        if (ftModify != null) {
            if (startModify != null && startModify.isAfter(ftModify)) {
                return false;
            }
            if (endModify != null && endModify.isBefore(ftModify)) {
                return false;
            }
        }
        if (ftCreate != null) {

            if (startCreate != null && startCreate.isAfter(ftCreate)) {
                return false;
            }
            if (endCreate != null && endCreate.isBefore(ftCreate)) {
                return false;
            }
            return true;
        }

        return true;
    }


    /**
     * Returns the path of the link or copy; an existing file of that name in the data folder is
     * reused as-is when it is the same file, otherwise a numbered name is used.
     */
    private String createLinkToFile(String storedPath, String dataFolder) throws IOException {
        // The data folder is created on first use; if it can't be created an IOException is
        // thrown, which each caller catches per file.
        final File folder = new File(dataFolder);
        if (!folder.exists()) {
            final boolean OK = folder.mkdirs();
            if (!OK) {
                LOG.log(Level.WARNING, "Failed to create folder {0}", dataFolder);
                throw new IOException("Failed to create folder " + dataFolder);
            }
        }
        Path target = Paths.get(storedPath);
        // the link lives in the data folder under the target's file name, numbered if that name
        // is taken by a different file
        Path link = Paths.get(folder.getAbsolutePath(), target.getFileName().toString());
        int n = 1;
        // isSameFile follows an existing link, so a link made earlier to the same target is
        // reused. If report.pdf in the folder is a different file, 1_report.pdf is tried, then
        // 2_report.pdf, and so on.
        while (link.toFile().exists() && !Files.isSameFile(link, target)) {
            link = Paths.get(folder.getAbsolutePath(), n++ + "_" + target.getFileName().toString());
        }

        Path ret = null;
        // A free name gets a symbolic link; if the platform or permissions refuse it, the file is
        // copied to that name instead, so the folder can hold copies as well as links.
        if (!link.toFile().exists()) {
            try {
                ret = Files.createSymbolicLink(link, target);
            }
            catch (IOException | SecurityException ex) {
                LOG.log(Level.INFO, "Failed to create symlink {0} - copying the file instead", ex.getLocalizedMessage());
                ret = Files.copy(target, link);
            }
        }
        else {
            // A reused entry returns its absolute path; both new-link branches return the path
            // built from the folder's absolute path.
            ret = link.toAbsolutePath();
        }

        if(ret != null) {
            return ret.toString();
        }

        return "";
    }
}
