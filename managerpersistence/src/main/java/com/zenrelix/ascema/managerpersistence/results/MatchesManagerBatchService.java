/*
 * Performs chunked writes for MatchesManager: saving a list of matches, and setting the display
 * status of data points one record at a time. Neither method opens a transaction of its own, so
 * both use the caller's.
 */
package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerpersistence.IMatchRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MatchesManagerBatchService {
    @Autowired
    IMatchRepository repo;
    @Autowired
    private EntityManager entityManager;

    @Transactional(propagation = Propagation.SUPPORTS)
    void store(List<MatchStored> partition) {
        repo.saveAll(partition);
    }

    /**
     * Runs one JPQL bulk update per record, matched on result id and match id. executeUpdate
     * requires an active transaction, which MatchesManager supplies through its
     * TransactionTemplate.
     */
    void storeDataPoints(List<RecordToChange> dps) {
        for(RecordToChange r: dps) {
            Query tq = entityManager.createQuery("update SkeletonDataPoint u set u.displayStatus = ?1 where u.resultId = ?2 and u.matchId = ?3");
            tq.setParameter(1, r.status());
            tq.setParameter(2, r.resultId());
            tq.setParameter(3, r.matchId());
            tq.executeUpdate();
        }
    }


}
