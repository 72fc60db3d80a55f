/*
 * Stores search results with their pattern matches and data points, and reads them back through
 * ISearchResultRepository. Storing a new result is a chain: the result row is saved first so it
 * has an id, MatchesManager saves the matches against it, and DataPointManager builds data points
 * from those saved matches. Replacing a result removes its matches and data points before writing
 * new ones, and deleting removes data points and matches before the result rows. Storing retries
 * after lock failures and Derby sequence contention, first removing what the failed attempt
 * stored. Most list queries turn a null repository answer into an empty list.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTOResult;
import com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath;
import com.zenrelix.ascema.managerdomain.dto.DTOResultIgnore;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointManager;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
@Scope("singleton")
public class StoredResultStore {
    private static final Logger LOG = Logger.getLogger(StoredResultStore.class.getName());    
    
    @Autowired
    private ISearchResultRepository repo;

    @Autowired
    private MatchesManager matchManager;

    @Autowired
    private DataPointManager dataPointManager;


    @Autowired
    @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;
    

    public Stream<SearchResultStored> stream(String instanceId) {
        return repo.streamTaskInstanceId(instanceId);
    }
    
    
    /**
     * The count of all results for the task instance
     * @param taskInstanceId
     * @return 
     */
    public long getResultCountsForTaskInstance(String taskInstanceId){
        return repo.getResultsCountForTaskInstance(taskInstanceId);
    }

    public Optional<SearchResultStored> getResult(Long id) {
      return repo.findById(id);
    }
    
    
    /**
     * This is used for the ignore pattern report
     * it is not the actual result but a light weight class needed to do the ignore report
     * @return 
     */
    public Stream<DTOResultIgnore> getStreamForIgnore() {
        return repo.findIgnoreDTO();
    }
    
    /**
     * Covers results from every task instance except the given one that share the device, file and
     * sub path and have any of the given types. When the repository answers null,
     * Collections.EMPTY_LIST is returned, which is immutable, so callers must not add to the
     * result.
     */
    public List<SearchResultStored> getPreviousResultsForDeviceAndFilePathAndSubPath( String taskInstanceId, String deviceId, String filePath, String subPath, BaseResult.ResultType[] types) {
        List<SearchResultStored> res=repo.findByDeviceIdAndFilePathAndSubPathAndTypeInAndTaskInstanceIdNot(deviceId, filePath, subPath, Arrays.asList(types),taskInstanceId);
        if ( res != null)
            return res;
        return Collections.EMPTY_LIST;
    }
    

    
    /**
     * Same null-to-empty rule, but this query includes every task instance.
     */
    public List<SearchResultStored> getResultsForDeviceAndFilePath( String deviceId, String filePath, BaseResult.ResultType[] type) {
        List<SearchResultStored> res=repo.findByDeviceIdAndFilePathAndTypeIn(deviceId, filePath, Arrays.asList(type));
        if ( res != null)
            return res;
        return Collections.EMPTY_LIST;
    }

    public Stream<DTOResult> getSearchResultsForTaskInstanceAndDevice(String taskInstanceId, String deviceId) {
        return repo.findByTaskInstanceIdAndDeviceId(taskInstanceId, deviceId);
    }

    public Stream<SearchResultStored> getStoredSearchResultsForTaskInstanceAndDevice(String taskInstanceId, String deviceId) {
        return repo.findStoredByTaskInstanceIdAndDeviceId(taskInstanceId, deviceId);
    }

    
    public List<SearchResultStored> getResultsForTaskInstanceAndDeviceAndFile( String taskInstanceId,  String deviceId, String filePath){
        List<SearchResultStored> res=repo.findByTaskInstanceIdAndDeviceIdAndFilePath(taskInstanceId,  deviceId,  filePath);
        if ( res != null)
            return res;
        return Collections.EMPTY_LIST;

    }
    public List<SearchResultStored> getResultsForTaskInstanceAndDeviceAndActionableId( String taskInstanceId,  String deviceId, String actionableId){
        List<SearchResultStored> res=repo.findByTaskInstanceIdAndDeviceIdAndActionableId(taskInstanceId,  deviceId,  actionableId);
        if ( res != null)
            return res;
        return Collections.EMPTY_LIST;
    }
    
    public List<SearchResultStored> getResultsForActionableId( String actionableId){
        List<SearchResultStored> res=repo.findByActionableId(actionableId);
        if ( res != null)
            return res;
        return Collections.EMPTY_LIST;
    }

    public List<SearchResultStored> getResultsForActionableIdAndTaskId(String actionableId, String taskId) {
        List<SearchResultStored> res=repo.findByActionableIdAndTaskInstanceId(actionableId, taskId);
        if ( res != null)
            return res;
        return Collections.EMPTY_LIST;
    }
    
    
    
    
    /**
     * More than one result for one task, device, file and sub path is logged as a warning, but all
     * of them are still returned.
     */
    public List<SearchResultStored> getResultsForTaskInstanceAndDeviceAndFileAndSubPath(String taskInstanceId,  String deviceId, String filePath, String subPath){
        List<SearchResultStored> res=repo.findByTaskInstanceIdAndDeviceIdAndFilePathAndSubPath(taskInstanceId,  deviceId,  filePath,  subPath);
        if ( res != null){
            if (res.size()>1)
                LOG.log(Level.WARNING,"more than one result for {0} {1} {2} {3}",new Object[]{taskInstanceId,deviceId,filePath,subPath});
            return res;
        }
        return Collections.EMPTY_LIST;
    }

    public Optional<SearchResultStored> getStoredResultById(Long id) {
        return repo.findById(id);
    }

    public Stream<DTOResult> getResultsInQuarantine(String deviceId) {
        return repo.findByDeviceIdAndQuarantinedTrue( deviceId);
    }

    /**
     * Replaces the stored matches and data points of a result
     * @param res
     * @param results 
     */
    public void replaceResults(SearchResultStored res, Set<PatternMatchResult> results){
        // The old matches and data points are removed before new ones are written, so the result
        // never holds both sets. Matches must be saved before data points, because the data points
        // are built from the matches that saveResults returns.
        matchManager.deleteByResultIds(Collections.singletonList(res.getId()));
        dataPointManager.removeDataPointsByResultId(res.getTaskInstanceId(),res.getId());
        
        Iterable<MatchStored> matches= matchManager.saveResults(res,  results);
        dataPointManager.addDataPoints(res,matches);
        
    }
    
    public Optional<SearchResultStored> storeNewResults(SearchResult result ){
        return storeNewResults(result,0);
    }
    
    /**
     * if the lock cannot be acquired we wait for 1 min before trying again.
     * @param result
     * @param attempt
     * @return 
     */
    private Optional<SearchResultStored> storeNewResults(SearchResult result, int attempt){
        // A fresh entity is built from the same SearchResult on every call, so each retry starts
        // clean.
        SearchResultStored srs = new SearchResultStored(result);
        
        try {
            // Saving the result first gives it the id that matches and data points are stored
            // against; the entity that is returned also carries the saved matches in its
            // matchstored list.
            SearchResultStored ret = repo.save(srs);

            Set<MatchStored> matches= matchManager.saveResults(ret,  result.getResults());

            ret.setMatchstored(Lists.newArrayList(matches));
            

            dataPointManager.addDataPoints(ret,matches);

            return Optional.of(ret);
        } catch (CannotAcquireLockException e) {
            LOG.info("failed to get lock");
            // Each of attempts 0 to 10 may retry, so a result that never gets the lock is tried 12
            // times over about 11 minutes. For example, attempt 10 fails, waits 60 s, then attempt
            // 11 fails and goes to the else branch, which returns an empty Optional.
            if ( attempt <=10){
                try {
                    LOG.log(Level.INFO,"{0} waiting",result.getFilePath());
                    Thread.sleep(60000);
                    LOG.log(Level.INFO,"try again {0}",result.getFilePath());
                    // If the failed attempt had already given srs an id, its data points, matches
                    // and row are removed before the retry, so the retry does not leave a second
                    // copy of the result.
                    if (srs.getId() != null) {
                        dataPointManager.removeDataPointsByResultId(srs.getTaskInstanceId(), srs.getId());
                        matchManager.deleteByResultIds(Collections.singletonList(srs.getId()));
                        repo.deleteById(srs.getId());
                    }
                    //try again
                    return storeNewResults(result,attempt + 1);
                    
                } catch (InterruptedException ex1) {
                    // An interrupt during the wait ends the retries: it is logged and the method
                    // falls through to return an empty Optional.
                    Logger.getLogger(StoredResultStore.class.getName()).log(Level.SEVERE, null, ex1);
                }
            } else {
                LOG.warning("Tried 10 times, giving up");
            }
            
        } catch( DataAccessException ex){
            // CannotAcquireLockException is itself a DataAccessException, but the earlier catch
            // takes it, so this branch sees only other data access failures. Only sequence
            // contention is retried, after a 100 ms pause. attempt is shared with the lock
            // retries, so after 5 lock retries only 6 contention retries remain. Any other failure
            // is logged and yields an empty Optional.
            if (attempt <= 10 && isSequenceContention(ex)) {
                // Derby takes a sequence's next range of ids without waiting for a lock, and gives
                // up while another transaction still holds the catalog row that it read when it
                // compiled a statement. That lasts only as long as that transaction: what was
                // stored of this result goes, and it is stored again.
                LOG.log(Level.INFO, "sequence busy, storing again {0}", result.getFilePath());
                // This cleanup removes the matches and the result row by id; unlike the lock path,
                // it does not call DataPointManager.
                if (srs.getId() != null) {
                    matchManager.deleteByResultIds(Collections.singletonList(srs.getId()));
                    repo.deleteById(srs.getId());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex1) {
                    // Restoring the interrupt flag lets the caller see the interrupt; the retry
                    // still goes ahead after the shortened pause.
                    Thread.currentThread().interrupt();
                }
                return storeNewResults(result, attempt + 1);
            }
            LOG.log(Level.SEVERE,"stack",ex);
            LOG.log(Level.WARNING,"Failed to add results {0} {1}",new Object[]{ex.getMessage(),srs});
        
        }
            
        return Optional.empty();
    }
    
    
    
    
    
    /**
     * Derby's "too much contention on sequence" (SQLState X0Y84), anywhere in the cause chain.
     */
    private static boolean isSequenceContention(Throwable ex) {
        // The SQLException can be wrapped several layers deep, so the whole cause chain is walked.
        // A null SQLState never equals the constant.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof SQLException && "X0Y84".equals(((SQLException) t).getSQLState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Data points for the task are removed first by task id; then result ids are fetched and
     * removed in chunks of 250, matches first and then result rows. For example, 600 ids become
     * chunks of 250, 250 and 100. The future always completes with true when no exception is
     * thrown; an exception stops the remaining chunks.
     */
    @Async
    public Future<Boolean> deleteAllResultsForTaskInstance(String taskInstanceId){
        //delete all results plus members 
        
        dataPointManager.removeDataPointsByTaskId(taskInstanceId);
        
        List<Long> ids = repo.findIdsForTaskInstance(taskInstanceId);
        if ( ids != null && !ids.isEmpty()){
            
            //delete in chunks, not all at once !
            List<List<Long>> chunks = Lists.partition(ids, 250);
            
            for ( List<Long> chunk : chunks){
                matchManager.deleteByResultIds(chunk);
                repo.deleteByIds(chunk);
            }
            LOG.log(Level.INFO,"{0} results deleted",ids.size());
        }
        return CompletableFuture.completedFuture(true);
    }

    
    @Async
    public Future<Boolean> deleteAllResultsForTaskInstanceAndDeviceId( String taskInstanceId, String deviceId){
        
        // The async variant only wraps the synchronous one, so both delete in the same order.
        boolean ret = deleteAllResultsForTaskInstanceAndDeviceIdSync(taskInstanceId, deviceId);
        
        return CompletableFuture.completedFuture(ret);
    }
    
    /**
     * Synchronous variant, runs inline in the caller's thread
     * @param taskInstanceId
     * @param deviceId
     * @return 
     */
    public boolean deleteAllResultsForTaskInstanceAndDeviceIdSync( String taskInstanceId, String deviceId){
        
        //delete all results plus members 
        dataPointManager.removeDataPointsByTaskIdAndDeviceId(taskInstanceId,deviceId);
        
        // Same order as the whole-task delete, but the chunk size comes from
        // DBConfigSettings.getMaxQueryParams(), which keeps each id list within that limit.
        // Returns true even when nothing was found.
        List<Long> ids = repo.findIdsForTaskInstanceAndDeviceId(taskInstanceId,deviceId);
        if ( ids != null && !ids.isEmpty()){
            
            //delete in chunks
            List<List<Long>> chunks = Lists.partition(ids, DBConfigSettings.getMaxQueryParams());
            
            for ( List<Long> chunk : chunks){
                matchManager.deleteByResultIds(chunk);
                repo.deleteByIds(chunk);
            }
            LOG.log(Level.INFO,"{0} partial results deleted",ids.size());
        } else {
            LOG.info("No results to delete");
        }
        return true;
    }


    public SearchResultStored updateResult(SearchResultStored result) {
        return repo.save(result);
    }
    
    public void setStatusOnSearchResultsForTest(SearchResultStored sr, ResultStatus status, ResultStatusReason reason, Instant date) {
        matchManager.setStatusForTest(sr,status,reason,"",date);
    }
    


    public List<MatchStored> getMatchesForResult(Long id) {
        return matchManager.getAllResultsList(id);
    }

    public void setTimesFound(SearchResultStored toStore, int timesFound) {
        // Only the id of toStore is used, so it must already be saved.
        repo.setTimesFound(toStore.getId(),timesFound);
    }

    
    public Page<String> getUniqueActionableIds( String taskId, String deviceId, String filter, boolean isForUndo, boolean showIgnored, Pageable pageable) {
        // Picks between two repository queries by showIgnored and passes every other argument
        // through unchanged.
        if ( showIgnored)
            return repo.distinctActionableIdShowIgnored(taskId,deviceId,filter, isForUndo,pageable);
        else
            return repo.distinctActionableIdHideIgnored(taskId,deviceId,filter, isForUndo,pageable);
    }
    
    public Page<DTOResultIdAndPath> getResultsPageForDeviceAndTaskId(boolean showQuarantined, String deviceId, List<String> taskIds, String filter, Pageable pageable) {
        // Picks between two repository queries by showQuarantined and passes every other argument
        // through unchanged.
        if (showQuarantined ) {
            return repo.resultsIdAndPathAndQuarantined(deviceId,taskIds,filter,pageable);
        } else {
            //hide quarantined
            return repo.resultsIdAndPathAndNotQuarantined(deviceId,taskIds,filter,pageable);
        }
        
    }
    

}
