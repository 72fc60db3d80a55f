/*
 * Builds DataPoint view objects from stored results and matches, for both plain search results and
 * retrieval results. Each lookup resolves the result, the match or matches, the device
 * registration and the task instance, then labels each match with classification labels for its
 * pattern. Any of these lookups that finds nothing makes the single-point methods return
 * DataPoint.empty(), while the batch method skips the failed group. Plain search results are read
 * through a small time-limited cache that the three methods share. Loaded entities are detached
 * after use so the persistence context does not keep them.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.BaseResultStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.DBConfigSettings;
import com.zenrelix.ascema.managerpersistence.IMatchRepository;
import com.zenrelix.ascema.managerpersistence.IRetrievalMatchRepository;
import com.zenrelix.ascema.managerpersistence.IRetrievalSearchResultRepository;
import com.zenrelix.ascema.managerpersistence.ISearchResultRepository;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IDeviceService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DataPointFac {

    private static final Logger LOG = Logger.getLogger(DataPointFac.class.getName());

    @Autowired
    IMatchRepository matchRepo;

    @Autowired
    ISearchResultRepository resultsRepo;

    @Autowired
    IRetrievalMatchRepository retrievalMatchRepo;

    @Autowired
    IRetrievalSearchResultRepository retreivalRepo;

    private IDeviceService endpointService;

    @Autowired
    private TaskStore taskStore;
    
    @Autowired
    private EntityManager entityManager;
    
    @Autowired
    private ClassificationLabelStore classificationLabelStore;
    
    @Autowired
    private InFlightAndDeferredActionsCollection inFlightAndDeferred;

    /**
     * Setter injection for the device service; every lookup here calls it with the second argument
     * true.
     */
    @Autowired
    public void setIDeviceService(IDeviceService deviceService) {
        this.endpointService = deviceService;
    }

    /**
     * Holds at most 20 search results and drops each 100 seconds after it was loaded. A lookup
     * that fails or finds nothing caches Optional.empty(), so a result stored after that stays
     * invisible through this cache until that entry expires or clearCache runs.
     */
    private final LoadingCache<Long, Optional<SearchResultStored>> searchResultCache = CacheBuilder.newBuilder()
            .maximumSize(20)
            .expireAfterWrite(100, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<Long, Optional<SearchResultStored>>() {
                @Override
                public Optional<SearchResultStored> load(Long id) {
                    // Exceptions from the repository are logged and turned into an empty Optional,
                    // so a lookup through the cache reports a failed read the same way as a
                    // missing row.
                    try {                            
                        return resultsRepo.findById(id);
                    } catch (Exception e) {
                        LOG.warning(e.getMessage());
                    }
                    return Optional.empty();
                }
            });
    
    /**
     * Drops every cached search result at once.
     */
    void clearCache() {
        searchResultCache.invalidateAll();
    }

    /**
     * Resolves one match id to a DataPoint: match, then its result through
     * getSearchResultStoredId, then the device and task instance named on the result. The flag
     * chooses the retrieval repositories or the plain ones. The plain result is read from its
     * repository directly rather than through searchResultCache.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public DataPoint getDataPointFromMatchId(Long matchId, boolean isRetrievalResult) {

        Optional<RetrievalResultStored> retresOpt = null;
        Optional<RetrievalMatchStored> retopt = null;

        Optional<MatchStored> opt = null;
        Optional<SearchResultStored> resOpt = null;

        BaseMatchStored match;
        BaseResultStored result;

        // Only the Optionals of the chosen branch are assigned, so the null checks below tell
        // which factory method to call.
        if (isRetrievalResult) {
            retopt = retrievalMatchRepo.findById(matchId);

            if (retopt.isEmpty()) {
                LOG.log(Level.INFO, "Failed to find retrieval match by id {0}", matchId);
                return DataPoint.empty();
            }

            match = retopt.get();
            retresOpt = retreivalRepo.findById(match.getSearchResultStoredId());

            if (retresOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to find retrieval result for match  {0}",
                        match.getSearchResultStoredId());
                return DataPoint.empty();
            }

            result = retresOpt.get();

        } else {
            opt = matchRepo.findById(matchId);

            if (opt.isEmpty()) {
                LOG.log(Level.INFO, "Failed to find  match by id {0}", matchId);
                return DataPoint.empty();
            }

            match = opt.get();
            resOpt = resultsRepo.findById(match.getSearchResultStoredId());

            if (resOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to find search result for match  {0}",
                        match.getSearchResultStoredId());
                return DataPoint.empty();
            }

            result = resOpt.get();
        }

        // Device and task instance ids come from the result, not the match.
        Optional<DeviceRegistration> dr = endpointService.getDeviceFromId(result.getDeviceId(), true);

        if (dr.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find device from id {0}", result.getDeviceId());
            return DataPoint.empty();
        }

        Optional<TaskInstance> tiOpt
                = taskStore.getTaskInstanceFromId(result.getTaskInstanceId());

        if (tiOpt.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find task instance from id {0}", result.getTaskInstanceId());
            return DataPoint.empty();
        }
        
        // Labels are looked up by the pattern display name and pattern name, taken from the match.
        Set<String> classificationLabels = classificationLabelStore
                .getForPatternOrDefault(match.getPatternDisplayName(), match.getPatternName());

        if (isRetrievalResult && retresOpt != null && retopt != null) {

            return DataPoint.createFromRetrievalMatch(tiOpt.get(), dr.get(), retresOpt.get(),
                    retopt.get(), classificationLabels);
        }

        if (resOpt != null && opt != null) {
            return DataPoint.createFromMatch(inFlightAndDeferred, tiOpt.get(), dr.get(),
                    resOpt.get(), opt.get(), classificationLabels);
        }
        
        return DataPoint.empty();

    }

    /**
     * Builds a DataPoint from a SkeletonDataPoint's stored ids. An empty repo path selects the
     * plain search result and match repositories; any other path selects the retrieval ones.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public DataPoint getDataPoint(SkeletonDataPoint sdp) {
        Optional<DeviceRegistration> dr = endpointService.getDeviceFromId(sdp.getDeviceId(), true);

        if (dr.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find device from id {0}", sdp.getDeviceId());
            return DataPoint.empty();
        }

        Optional<TaskInstance> tiOpt
                = taskStore.getTaskInstanceFromId(sdp.getTaskInstanceId());

        // If no task instance has the id, every RETRIEVAL instance is scanned for a sub repo task
        // whose uid equals it, and that parent instance is used instead.
        if (tiOpt.isEmpty()) {

            // MUST CHECK ALL RETRIEVALS INCASE THE id is for sub tasks!
            for (TaskInstance instance : taskStore.getAllInstances()) {
                if (instance.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
                    for (SubRepoTask sub : instance.getsubRepoTasks()) {
                        if (sub.getUid().equals(sdp.getTaskInstanceId())) {
                            tiOpt = Optional.of(instance);
                            break;
                        }
                    }
                }
            }

            if (tiOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to find task instance from id {0}", sdp.getTaskInstanceId());
                return DataPoint.empty();
            }
        }

        if (sdp.getRepoPath().isEmpty()) {

            Optional<SearchResultStored> stored;

            // If the cache lookup throws, the result is read straight from the repository.
            try {                
                stored = searchResultCache.get(sdp.getResultId());
            } catch (ExecutionException ex) {
                LOG.log(Level.SEVERE, null, ex);
                stored = resultsRepo.findById(sdp.getResultId());
            }
            
            if (stored.isEmpty()) {
                LOG.log(Level.WARNING, "No result found from id {0}", sdp.getResultId());
                return DataPoint.empty();
            }

            Optional<MatchStored> storedMatch = matchRepo.findById(sdp.getMatchId());

            if (storedMatch.isEmpty()) {
                LOG.log(Level.WARNING, "No match found from id {0}", sdp.getMatchId());
                return DataPoint.empty();
            }

            // Detaching keeps later changes to these entities from being tracked by the
            // persistence context.
            entityManager.detach(stored.get());
            entityManager.detach(storedMatch.get());
            
            Set<String> classificationLabels = classificationLabelStore
                    .getForPatternOrDefault(storedMatch.get().getPatternDisplayName(), 
                            storedMatch.get().getPatternName());

            return DataPoint.createFromMatch(inFlightAndDeferred, tiOpt.get(), dr.get(), 
                    stored.get(), storedMatch.get(), classificationLabels);
        }

        // Retrieval path: result and match come from the retrieval repositories, and no cache is
        // used.
        Optional<RetrievalResultStored> stored = retreivalRepo.findById(sdp.getResultId());

        if (stored.isEmpty()) {
            LOG.log(Level.WARNING, "No result found from id {0}", sdp.getResultId());
            return DataPoint.empty();
        }

        Optional<RetrievalMatchStored> storedMatch = retrievalMatchRepo.findById(sdp.getMatchId());

        if (storedMatch.isEmpty()) {
            LOG.log(Level.WARNING, "No match found from id {0}", sdp.getMatchId());
            return DataPoint.empty();
        }

        entityManager.detach(stored.get());        
        entityManager.detach(storedMatch.get());
        
        Set<String> classificationLabels = classificationLabelStore
                .getForPatternOrDefault(storedMatch.get().getPatternDisplayName(), 
                        storedMatch.get().getPatternName());

        return DataPoint.createFromRetrievalMatch(tiOpt.get(), dr.get(), stored.get(),
        storedMatch.get(), classificationLabels);
    }

    /**
     * Batch form of getDataPoint. Entries are grouped by getKey(), and each group costs one
     * device, task and result lookup plus batched match queries. The whole group is built from its
     * first entry's device id, task instance id, result id and retrieval flag. Only the match id
     * is read from each entry. A failed lookup skips the group with a warning, and the other
     * groups still go into the returned list.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    List<DataPoint> getDataPoints(List<SkeletonDataPointSmall> filteredList) {

        List<DataPoint> ret = new ArrayList<>();

        // Entries are grouped by key, so entries with the same key share one set of lookups.
        Map<String, List<SkeletonDataPointSmall>> devTaskResToMap = new HashMap<>();

        for (SkeletonDataPointSmall small : filteredList) {

            String key = small.getKey();

            if (!devTaskResToMap.containsKey(key)) {
                devTaskResToMap.put(key, new ArrayList<>());
            }

            devTaskResToMap.get(key).add(small);
        }

        for (List<SkeletonDataPointSmall> list : devTaskResToMap.values()) {

            List<Long> matchIds = new ArrayList<>();

            for (SkeletonDataPointSmall sdp : list) {

                matchIds.add(sdp.getMatchId());
            }

            // Example: a group whose match ids are 9, 2, 5 is sorted to [2, 5, 9]. With a query
            // parameter limit of 2, this is queried as [2, 5] and then [9].
            SkeletonDataPointSmall sdp = list.get(0);
            Collections.sort(matchIds);

            boolean isRetrieval = sdp.isIsRetrieval();

            Optional<DeviceRegistration> dr = endpointService.getDeviceFromId(sdp.getDeviceId(), true);

            if (dr.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to find device from id {0}", sdp.getDeviceId());
                continue;
            }

            Optional<TaskInstance> tiOpt
                    = taskStore.getTaskInstanceFromId(sdp.getTaskInstanceId());

            // Same sub repo task fallback as in getDataPoint.
            if (tiOpt.isEmpty()) {

                // MUST CHECK ALL RETRIEVALS INCASE THE id is for sub tasks!
                for (TaskInstance instance : taskStore.getAllInstances()) {
                    if (instance.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
                        for (SubRepoTask sub : instance.getsubRepoTasks()) {
                            if (sub.getUid().equals(sdp.getTaskInstanceId())) {
                                tiOpt = Optional.of(instance);
                                break;
                            }
                        }
                    }
                }

                if (tiOpt.isEmpty()) {
                    LOG.log(Level.WARNING, "Failed to find task instance from id {0}", sdp.getTaskInstanceId());
                    continue;
                }
            }

            if (isRetrieval) {
                Optional<RetrievalResultStored> stored = retreivalRepo.findById(sdp.getResultId());

                if (stored.isEmpty()) {
                    LOG.log(Level.WARNING, "No result found from id {0}", sdp.getResultId());
                    continue;
                }
                entityManager.detach(stored.get());

                // Splitting the ids keeps each findAllById under the configured query parameter
                // limit.
                List<List<Long>> chunks = Lists.partition(matchIds, DBConfigSettings.getMaxQueryParams());

                for (List<Long> chunk : chunks) {
                    Iterable<RetrievalMatchStored> matches = retrievalMatchRepo.findAllById(chunk);

                    for (RetrievalMatchStored rms : matches) {
                        Set<String> classificationLabels = classificationLabelStore
                                .getForPatternOrDefault(rms.getPatternDisplayName(), 
                                        rms.getPatternName());

                        ret.add(DataPoint.createFromRetrievalMatch(tiOpt.get(), dr.get(), stored.get(),
                                rms, classificationLabels));
                        // Each match is detached once its DataPoint is built, so the persistence
                        // context does not hold every match loaded in the batch.
                        entityManager.detach(rms);
                    }
                }

            } else {
                Optional<SearchResultStored> stored;
                
                try {                
                    stored = searchResultCache.get(sdp.getResultId());
                } catch (ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    stored = resultsRepo.findById(sdp.getResultId());
                }
            
                if (stored.isEmpty()) {
                    LOG.log(Level.WARNING, "No result found from id {0}", sdp.getResultId());
                    continue;
                }
                entityManager.detach(stored.get());

                List<List<Long>> chunks = Lists.partition(matchIds, DBConfigSettings.getMaxQueryParams());

                for (List<Long> chunk : chunks) {
                    Iterable<MatchStored> matches = matchRepo.findAllById(chunk);

                    for (MatchStored ms : matches) {
                        Set<String> classificationLabels = classificationLabelStore
                                .getForPatternOrDefault(ms.getPatternDisplayName(), 
                                        ms.getPatternName());

                        ret.add(DataPoint.createFromMatch(inFlightAndDeferred, tiOpt.get(), dr.get(), 
                                stored.get(), ms, classificationLabels));

                        entityManager.detach(ms);
                    }
                }
            }
        }

        return ret;

    }

}
