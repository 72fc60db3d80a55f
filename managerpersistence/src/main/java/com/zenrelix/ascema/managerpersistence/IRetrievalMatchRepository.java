/*
 * Reads and bulk-deletes RetrievalMatchStored rows by the searchResultStoredId of their owning
 * result. findBySearchResultStoredId fills the second DTOMatch argument from patternName, while
 * IMatchRepository fills it from patternDisplayName. Each Stream method keeps a result set open,
 * so it must be consumed and closed inside a transaction the caller has opened.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.dto.DTOMatch;

import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository of SearchResult matches. Maps to {@link RetrievalMatchStored}.
 */
public interface IRetrievalMatchRepository extends CrudRepository<RetrievalMatchStored, Long> {

    @Query("select new com.zenrelix.ascema.managerdomain.dto.DTOMatch(sr.id, sr.patternName," +
            "sr.decoratedPatternDisplayName, sr.confidence, sr.status)  from RetrievalMatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    List<DTOMatch> findBySearchResultStoredId(@Param("searchResultStoredId") Long searchResultStoredId);

    /**
     * Streams one Integer status per match instead of whole entities.
     */
    @QueryHints(value = {@QueryHint(name = "org.hibernate.readOnly", value = "true")})
    @Query("select sr.status  from RetrievalMatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    Stream<Integer> streamJustStatusForResultId(@Param("searchResultStoredId") Long searchResultStoredId);

    @Query("select sr from RetrievalMatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    Stream<RetrievalMatchStored> stream(@Param("searchResultStoredId") Long searchResultStoredId);

    /**
     * A JPQL bulk delete: it returns no count, runs no JPA cascades, and leaves entities already
     * loaded in the persistence context untouched.
     */
    @Modifying
    @Transactional
    @Query("delete from RetrievalMatchStored sr where sr.searchResultStoredId in :ids")
    void deleteByResultIds(@Param("ids") List<Long> ids);
}
