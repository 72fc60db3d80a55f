package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managercore.hashing.StringHashing;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.results.DataPointWithChildren;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IPatternIgnoreController;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The latest results of one device, or of one cloud user, for the individual reports: the files
 * that the given (latest) task instances found for that device id or user id, each with its
 * matches. A match found by several of those tasks is shown once (see DeDuplicator).
 *
 * <p>The file list of a device or user is cached per task id list; invalidateCaches must be
 * called when a task's results change.
 */
@Service
public class DeviceLatestStore {

    @Autowired
    private DataPointFac dpFac;

    @Autowired
    private IDataPointRepo dpRepo;

    @Autowired
    private EntityManager entityManager;

    private IPatternIgnoreController ignoresHelper;

    /**
     * File paths keyed by DEVICE (device id) or USER (user id), the task ids and the id.
     */
    private final KeyCache filePathCache = new KeyCache(30);

    @Autowired
    public void setIPatternIgnoreController(IPatternIgnoreController controller) {
        ignoresHelper = controller;
    }

    /**
     * One page of files of the device (byDevice) or user whose id is the request's key, each an
     * inter node holding the matches that pass the filter. Files are in case-insensitive path
     * order, restricted to those containing the filter string; a file left with nothing to show is
     * skipped and taken off the total. Empty when there are no task ids to look in.
     */
    Optional<DataPointSlice> getDeviceSlice(DataRequest dr, List<String> taskIds, boolean byDevice) {
        if (taskIds.isEmpty()) {
            return Optional.empty();
        }
        DataRequestFilter filter = dr.getFilter();
        // As in InstanceStore, a forced refresh clears only the data point factory cache.
        if (filter.isForceRefresh()) {
            dpFac.clearCache();
        }

        List<String> allFiles = getFilePaths(taskIds, dr.getKey(), filter.getKeyFilterString(), byDevice);
        int numRecords = allFiles.size();
        int start = dr.getStart();
        int rows = dr.getRows();
        // A start past the end falls back to the first page. A start equal to the total is kept
        // and gives an empty page.
        if (start < 0 || start > numRecords) {
            start = 0;
        }
        // Zero or negative rows means a page of 10.
        if (rows <= 0) {
            rows = 10;
        }

        List<DataPoint> page = new ArrayList<>();
        int filteredOut = 0;
        int ignoredCount = 0;
        // Files with nothing to show do not use up a row. With rows 10 and three empty files on
        // the way, 13 files are read.
        while (page.size() < rows && start < numRecords) {
            Leaves leaves = getLeaves(taskIds, dr.getKey(), allFiles.get(start), byDevice, filter);
            start++;
            ignoredCount += leaves.numIgnored;
            if (leaves.shown.isEmpty()) {
                filteredOut++;
                continue;
            }
            // The file node is built from the first shown leaf, which is the lowest location after
            // sorting.
            DataPointWithChildren inter = DataPointWithChildren.inter(leaves.shown.get(0));
            inter.setChildren(leaves.shown);
            inter.setNumChildrenAvailable(leaves.shown.size());
            inter.setNumFiltered(leaves.numFiltered);
            inter.setNumIgnored(leaves.numIgnored);
            page.add(inter);
        }
        // filteredOut counts only the files read for this page. Files beyond it stay in the total
        // unchecked. With 40 paths and 3 empty ones met here, the total is 37.
        return Optional.of(new DataPointSlice(page, numRecords - filteredOut, ignoredCount));
    }

    /**
     * The matches in one file of the device (byDevice) or user whose id is the request's key that
     * pass the filter, in location order.
     */
    List<DataPoint> getDatapointsForFile(String filePath, List<String> taskIds, DataRequest dr, boolean byDevice) {
        if (taskIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getLeaves(taskIds, dr.getKey(), filePath, byDevice, dr.getFilter()).shown;
    }

    void invalidateCaches(String taskId) {
        filePathCache.clear(taskId);
    }

    private List<String> getFilePaths(List<String> taskIds, String id, String keyFilterString, boolean byDevice) {
        // GroupBy is part of the key, so a device id and a user id with the same text never share
        // an entry.
        KeyCache.Key k = new KeyCache.Key(byDevice ? GroupBy.DEVICE : GroupBy.USER, taskIds, id);
        // The cached list is unfiltered, so one entry serves every filter string. Filtering and
        // sorting run on each call.
        List<String> all = filePathCache.get(k, ky -> byDevice
                ? dpRepo.getAllFilePathsFromTaskIdsAndDeviceId(taskIds, id)
                : dpRepo.getAllFilePathsFromTaskIdsAndUserId(taskIds, id));
        // Same rule as the top-level keys: case-insensitive containment, null or empty keeps all.
        String filterLC = keyFilterString == null ? "" : keyFilterString.toLowerCase();
        // The stream collects into a new list, so the sort below never reorders the cached list.
        List<String> ret = all.stream()
                .filter(path -> path.toLowerCase().contains(filterLC))
                .collect(Collectors.toList());
        ret.sort(String.CASE_INSENSITIVE_ORDER);
        return ret;
    }

    /**
     * Leaves of one file: those below the minimum confidence or not in a wanted status are
     * counted as filtered, ignored ones are counted and shown only when the filter shows ignores,
     * and duplicates from several tasks are merged.
     */
    private Leaves getLeaves(List<String> taskIds, String id, String filePath, boolean byDevice, DataRequestFilter filter) {
        String pathHash = StringHashing.getHashString(filePath);
        List<SkeletonDataPoint> skeletons = byDevice
                ? dpRepo.getAllFromTaskIdsAndDeviceIdAndFilePath(taskIds, id, pathHash, filePath)
                : dpRepo.getAllFromTaskIdsAndUserIdAndFilePath(taskIds, id, pathHash, filePath);

        List<SkeletonDataPointSmall> wanted = new ArrayList<>();
        for (SkeletonDataPoint sdp : skeletons) {
            // Detached so the shared EntityManager does not keep every skeleton read while paging
            // through files.
            entityManager.detach(sdp);
            // Confidence is compared as ordinals: a point passes when its max confidence is at or
            // above the filter's minimum level.
            if (sdp.getMaxConfidence() >= filter.getMinConfidence().ordinal()
                    && filter.getStatuses().contains(sdp.getDisplayStatus())) {
                wanted.add(new SkeletonDataPointSmall(sdp.getResultId(), sdp.getMatchId(), !sdp.getRepoPath().isEmpty(),
                        sdp.getDeviceId(), sdp.getTaskInstanceId()));
            }
        }

        Leaves ret = new Leaves();
        // Counts points dropped by confidence or status. Ignored points are counted separately
        // below.
        ret.numFiltered = skeletons.size() - wanted.size();
        if (wanted.isEmpty()) {
            return ret;
        }
        DeDuplicator dedup = new DeDuplicator();
        for (DataPoint dp : dpFac.getDataPoints(wanted)) {
            // Ignored points are counted before merging, so an ignored match found by two tasks
            // counts twice.
            if (ignoresHelper.datapointIsIgnored(dp)) {
                ret.numIgnored++;
                if (!filter.isShowIgnore()) {
                    continue;
                }
                dp.setIsIgnored(true);
            }
            dedup.add(dp);
        }
        ret.shown = dedup.getList();
        // Sorted after merging, so each merged match appears once at its location.
        ret.shown.sort(Comparator.comparingInt(DataPoint::getLocation));
        return ret;
    }

    private static final class Leaves {
        List<DataPoint> shown = new ArrayList<>();
        int numFiltered;
        int numIgnored;
    }
}
