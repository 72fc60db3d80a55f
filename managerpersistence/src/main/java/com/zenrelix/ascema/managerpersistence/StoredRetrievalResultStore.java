/*
 * Saves retrieval results together with their matches and data points, and reads them back by task
 * instance, device, user, file or id. To store, the result entity is saved first, the saved
 * instance goes to MatchesManager with the matches, and the stored matches it returns go to
 * DataPointManager. Deletion runs the other way: data points for the task instance go first, then
 * matches and result rows in chunks. The three device, user and file lookups turn a null
 * repository answer into an empty list.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTOMatch;
import com.zenrelix.ascema.managerdomain.dto.DTORetrievalResult;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public class StoredRetrievalResultStore {

    private static final Logger LOG = Logger.getLogger(StoredRetrievalResultStore.class.getName());

    @Autowired
    private IRetrievalSearchResultRepository repo;

    @Autowired
    private DataPointManager dataPointManager;

    @Autowired
    private MatchesManager matchManager;

    @Autowired
    IRetrievalMatchRepository retrievalMatchRepo;

    @Autowired
    @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;

    public Stream<DTORetrievalResult> stream(String instanceId) {
        return repo.findByTaskInstanceId(instanceId);
    }

    /**
     * Returns the matches whose stored result has this id, the same link that saving a result
     * creates through MatchesManager.
     */
    public List<DTOMatch> getMatchesForResult(Long id) {
        return retrievalMatchRepo.findBySearchResultStoredId(id);
    }

    public List<RetrievalResultStored> getResultsForTaskInstance(String jobPlanId) {
        return repo.listByTaskInstanceId(jobPlanId);
    }

    /**
     * A null from the repository becomes an immutable empty list, so callers can loop over the
     * result without a null check but must not add to it.
     */
    public List<RetrievalResultStored> getSearchResultsForTaskInstanceAndDevice(String taskInstanceId, String deviceId) {

        List<RetrievalResultStored> res = repo.findByTaskInstanceIdAndDeviceId(taskInstanceId, deviceId);
        if (res != null) {
            return res;
        }
        return Collections.emptyList();
    }

    public List<RetrievalResultStored> getSearchResultsForTaskInstanceAndUserId(String taskInstanceId, String userId) {

        List<RetrievalResultStored> res = repo.findByTaskInstanceIdAndUserId(taskInstanceId, userId);
        if (res != null) {
            return res;
        }
        return Collections.emptyList();
    }

    public List<RetrievalResultStored> getResultsForTaskInstanceAndDeviceAndFile(String taskInstanceId, String deviceId, String filePath) {
        List<RetrievalResultStored> res = repo.findByTaskInstanceIdAndDeviceIdAndFilePath(taskInstanceId, deviceId, filePath);
        if (res != null) {
            return res;
        }
        return Collections.emptyList();
    }

    /**
     * Reassigning res matters: Spring Data's save returns the instance to keep using, and the
     * matches and data points must be linked to that saved result rather than to the unsaved copy.
     */
    public RetrievalResultStored storeResultForTaskInstance(RetrievalResult result) {
        RetrievalResultStored res = new RetrievalResultStored(result);

        res = repo.save(res);
        Iterable<RetrievalMatchStored> matches = matchManager.saveResults(res, result.getResults());
        dataPointManager.addDataPoints(res, matches);
        return res;
    }

    // deletes in batches, for large data sets such as all search results of a task instance
    public void deleteAllResultsForTaskInstance(String taskInstanceId) {

        // Data points are cleared for the whole task instance before result ids are read, so this
        // step runs even when no result rows exist.
        dataPointManager.removeDataPointsByTaskId(taskInstanceId);
        List<Long> ids = repo.findIdsForTaskInstance(taskInstanceId);
        // A null or empty id list skips the match and result deletion and the log line.
        if (ids != null && !ids.isEmpty()) {
            // chunk size is limited by the maximum number of query parameters
            List<List<Long>> chunks = Lists.partition(ids, DBConfigSettings.getMaxQueryParams());
            for (List<Long> chunk : chunks) {
                // A chunk's matches are removed before the result rows they belong to.
                matchManager.deleteRetrievalByResultIds(chunk);
                repo.deleteByIds(chunk);
            }
            LOG.log(Level.INFO, "results deleted");
        }
    }

    /**
     * Wraps each PatternMatchResult in a RetrievalMatchStored and saves through updateResult, so
     * an empty pmrs list still saves the result itself.
     */
    public RetrievalResultStored updateNewResult(RetrievalResultStored result, List<PatternMatchResult> pmrs) {
        List<RetrievalMatchStored> matches = new ArrayList<>();
        for (PatternMatchResult pm : pmrs) {
            matches.add(new RetrievalMatchStored(pm));
        }
        return updateResult(result, matches);
    }

    /**
     * Uses the same save order as storeResultForTaskInstance, for a result entity and matches that
     * are already built.
     */
    public RetrievalResultStored updateResult(RetrievalResultStored result, List<RetrievalMatchStored> matches) {
        RetrievalResultStored ret = repo.save(result);

        Iterable<RetrievalMatchStored> matchesstored = matchManager.saveResults(ret, matches);

        dataPointManager.addDataPoints(ret, matchesstored);
        return ret;
    }

    public Long getResultsCountForTaskInstance(String jobPlanId) {
        return repo.countByTaskInstanceId(jobPlanId);
    }

    /**
     * Empty Optional when no result row has this id.
     */
    public Optional<RetrievalResultStored> getStoredResultById(Long id) {
        return repo.findById(id);
    }

}
