/*
 * Coordinates how stored search matches and retrieval matches are saved, have their status
 * changed, and are deleted, and keeps the display status of data points in step with each match
 * status change. Match rows are written through the match repository with enum ordinals, while
 * data points receive the enum names. Large writes go through MatchesManagerBatchService in chunks
 * of 250. updateResultsFromPrevious carries statuses from an earlier result to a new one using up
 * to four separate transactions in a fixed order: read old, read new, save matches, update data
 * points.
 */
package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.DailyRecordMatchDTO;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTOMatch;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;
import com.zenrelix.ascema.managerpersistence.IMatchRepository;
import com.zenrelix.ascema.managerpersistence.IRetrievalMatchRepository;
import com.google.common.collect.Iterables;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class MatchesManager {

    private static final Logger LOG = Logger.getLogger(MatchesManager.class.getName());

    @Autowired
    IMatchRepository repo;

    @Autowired
    IRetrievalMatchRepository retrievalRepo;

    @Autowired
    IDataPointRepo dpRepo;

    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    private MatchesManagerBatchService batchService;

    @Autowired
    private EntityManager entityManager;

    /**
     * Returns false both when the repository returns null and when it returns an empty list. The
     * status is passed as its ordinal, so the stored value follows the declaration order of
     * ResultStatus.
     */
    public boolean hasMatchesWithStatus(SearchResultStored stored, ResultStatus status) {
        List<DTOMatch> ret = repo.findByStatus(stored.getId(), status.ordinal());
        return ret != null && !ret.isEmpty();
    }

    /**
     * Only matches currently FOUND move to ALERTED with reason PROCESSED. Data points move from
     * FOUND to ALERTED whether or not any match row changed. The result is true if at least one
     * match row was updated.
     */
    public boolean setStatusFoundToAlerted(SearchResultStored searchResult) {
        int changed = repo.setStatusWhereFound(searchResult.getId(), ResultStatus.ALERTED.ordinal(), ResultStatusReason.PROCESSED.ordinal(),  Instant.now());
        dpRepo.updateStatusForResultWhereOldStatus(searchResult.getId(), ResultStatus.ALERTED.toString(), ResultStatus.FOUND.toString());
        return changed > 0;
    }

    /**
     * Same as setStatusFoundToAlerted, but the match reason is ALERTED_AUTO instead of PROCESSED.
     */
    public boolean setStatusFoundToAlertedAuto(SearchResultStored searchResult) {
        int changed = repo.setStatusWhereFound(searchResult.getId(), ResultStatus.ALERTED.ordinal(), ResultStatusReason.ALERTED_AUTO.ordinal(),  Instant.now());
        dpRepo.updateStatusForResultWhereOldStatus(searchResult.getId(), ResultStatus.ALERTED.toString(), ResultStatus.FOUND.toString());
        return changed > 0;
    }

    /**
     * Sets every match of the result, whatever its current status, and then every data point of
     * the result. Returns the match row count reported by the repository.
     */
    public int setStatus(SearchResultStored sr, ResultStatus status,ResultStatusReason reason, String customReason) {
        int ret = repo.setStatus(sr.getId(), status.ordinal(), reason.ordinal(), customReason, Instant.now());
        dpRepo.updateStatusForResult(sr.getId(), status.toString());
        return ret;
    }

    /**
     * Writes the given date as the change time. The custom reason is stored as an empty string,
     * and data points are left unchanged.
     */
    public void setStatusForTest(SearchResultStored sr, ResultStatus status,ResultStatusReason reason, String customReason, Instant date) {
        repo.setStatus(sr.getId(), status.ordinal(), reason.ordinal(), "", date);
    }

    /**
     * Holds all matches of the result, plus the subset whose status was copied from the input.
     */
    public record MatchesAndChanged(List<MatchStored> matches, List<MatchStored> changed) {

    };

    /**
     * REQUIRES_NEW runs this method in its own transaction, which commits independently of any
     * caller transaction. For each stored match, the first equal input match supplies status,
     * reason and custom reason. A null or empty filePath or subPath accepts any path; otherwise
     * the path must equal the result's own path. For example, a filePath of "a.txt" on a result
     * stored for "b.txt" updates nothing.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public MatchesAndChanged update(SearchResultStored sr, Collection<MatchStored> results, String filePath, String subPath) {
        List<MatchStored> ret = new ArrayList<>();
        AtomicBoolean found = new AtomicBoolean(false);
        List<MatchStored> matches = repo.list(sr.getId());
        for(MatchStored pm: matches) {
            for(MatchStored res: results) {
                if (pm.equals(res) && (filePath == null || filePath.isEmpty() || sr.getFilePath().equals(filePath)) && ((subPath == null) || (subPath.isEmpty()) || sr.getSubPath().equals(subPath))) {
                    pm.setStatus(res.getStatus());
                    pm.setResultStatusReason(res.getResultStatusReason());
                    pm.setCustomStatusReason(res.getCustomStatusReason());
                    dpRepo.updateStatusForResultAndMatch(sr.getId(), pm.getId(), pm.getStatus().toString());
                    ret.add(pm);
                    LOG.log(Level.INFO, "set status to {0} with reason {1} for file {2}", new Object[]{pm.getStatus(), pm.getResultStatusReason(), sr.getFilePath()});
                    found.set(true);
                    break;
                }
            }
        }

        // Only store if a match was found
        if(found.get()) {
            repo.saveAll(matches);
        }

        return new MatchesAndChanged(matches, ret);
    }

    @Transactional
    public Iterable<RetrievalMatchStored> saveResults(RetrievalResultStored res, List<RetrievalMatchStored> results) {
        for (RetrievalMatchStored pm : results) {
            pm.setSearchResultStoredId(res.getId());
        }
        return retrievalRepo.saveAll(results);
    }

    @Transactional
    public Iterable<RetrievalMatchStored> saveResults(RetrievalResultStored res, Set<PatternMatchResult> results) {
        Set<RetrievalMatchStored> toStore = new HashSet<>();
        for (PatternMatchResult pm : results) {
            RetrievalMatchStored ms = new RetrievalMatchStored(pm);
            ms.setSearchResultStoredId(res.getId());
            toStore.add(ms);
        }
        return retrievalRepo.saveAll(toStore);
    }

    /**
     * Not annotated as transactional. Each chunk goes to store, which uses SUPPORTS propagation
     * and so joins a caller transaction only if one exists. For example, 600 distinct matches are
     * stored as chunks of 250, 250 and 100.
     */
    public Set<MatchStored> saveResults(SearchResultStored res, Set<PatternMatchResult> results) {
        Set<MatchStored> toStore = new HashSet<>();
        for (PatternMatchResult pm : results) {
            MatchStored ms = new MatchStored(pm);
            ms.setSearchResultStoredId(res.getId());
            toStore.add(ms);
        }
        // save in chunks of 250
        for(List<MatchStored> partition : Iterables.partition(toStore, 250)) {
           batchService.store(partition);
        }
        return toStore;
    }

    /**
     * The ids are result ids, not match ids. Every match belonging to those results is removed,
     * and the count is logged.
     */
    public void deleteByResultIds(List<Long> ids) {
        int count = repo.deleteByResultIds(ids);
        LOG.log(Level.INFO, "deleted {0} from matches", count);
    }

    public void deleteRetrievalByResultIds(List<Long> ids) {
        retrievalRepo.deleteByResultIds(ids);
    }

    /**
     * Copies a manual status from the previous result's matches onto the new result's matches when
     * the matching-text digest and location agree. Saved matches and data point updates run
     * outside the read transactions, in chunks of 250.
     */
    public void updateResultsFromPrevious(Long newResultId, SearchResultStored lastInstance) {
        // get previous as map
        Map<String, BaseMatchStored> statusreasons = new HashMap<>();
        // Read-only and REQUIRES_NEW, so the previous matches are read in a fresh transaction even
        // if a caller has one open.
        TransactionTemplate tt = new TransactionTemplate(transactionManager);
        tt.setReadOnly(true);
        tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // The repository stream is consumed and closed inside the transaction. Each entity
                // is detached so the map keeps plain objects after the transaction ends.
                try (Stream<MatchStored> stream = repo.stream(lastInstance.getId())) {
                    stream.forEach((MatchStored pmr)-> {
                        entityManager.detach(pmr);
                        // The key is the digest text followed by the location, for example digest
                        // "abc" at location 12 gives "abc12".
                        statusreasons.put(String.valueOf(pmr.getMatchingTextDigest()) + Integer.toString(pmr.getLocation()), pmr);
                    });
                }
            }
        });
        // get new
        List<RecordToChange> dataPointsToSave = new ArrayList<>();
        List<MatchStored> toSave= new ArrayList<>();
        tt = new TransactionTemplate(transactionManager);
        tt.setReadOnly(true);
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try (Stream<MatchStored> stream = repo.stream(newResultId)) {
                    stream.forEach((MatchStored pm)-> {
                        String matchingTextDigest = pm.getMatchingTextDigest().hash();
                        if (statusreasons.containsKey(matchingTextDigest + Integer.toString(pm.getLocation()))) {
                            BaseMatchStored previous = statusreasons.get(matchingTextDigest + Integer.toString(pm.getLocation()));
                            // Only decided statuses are copied: a previous FOUND status, or a
                            // REDACTED reason, leaves the new match unchanged.
                            if(!previous.getStatus().equals(ResultStatus.FOUND) && !previous.getResultStatusReason().equals(ResultStatusReason.REDACTED)) {
                                pm.setStatus(previous.getStatus());
                                pm.setResultStatusReason(previous.getResultStatusReason());
                                pm.setCustomStatusReason(previous.getCustomStatusReason());
                                toSave.add(pm);
                                dataPointsToSave.add(new RecordToChange(newResultId, pm.getId(), pm.getStatus().toString()));
                                // Detaching keeps this changed entity from being flushed by the
                                // read-only transaction; it is written later through
                                // batchService.store.
                                entityManager.detach(pm);
                            }
                        }
                    });
                }
            }
        });

        // save in chunks of 250
        for (List<MatchStored> partition : Iterables.partition(toSave, 250)) {
            batchService.store(partition);
        }

        // process data points
        tt.setReadOnly(false);
        // Each chunk of data point updates runs in its own read-write transaction, because the
        // JPQL bulk update in storeDataPoints needs an active transaction.
        for (List<RecordToChange> partition : Iterables.partition(dataPointsToSave, 250)) {
            tt.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    batchService.storeDataPoints(partition);
                }
            });
        }
    }

    public Optional<MatchStored> findById(Long matchId) {
        return repo.findById(matchId);
    }

    /**
     * The stream comes straight from the repository; updateResultsFromPrevious consumes such
     * streams inside a transaction and closes them with try-with-resources.
     */
    public Stream<MatchStored> getAllResultsStream(Long id) {
        return repo.stream(id);
    }

    public List<MatchStored> getAllResultsList(Long searchResultStoredId) {
        return repo.list(searchResultStoredId);
    }

    public Stream<RetrievalMatchStored> getAllRetrievalResultsStream(Long id) {
        return retrievalRepo.stream(id);
    }

    public List<DailyRecordMatchDTO> getDailyRecordMatches(Long id) {
        return repo.findDailyRecordDTOByStoredId(id);
    }

    public List<DTOMatch> getDTOMatchesForResult(Long id) {
        return repo.findBySearchResultStoredId(id);
    }

}
