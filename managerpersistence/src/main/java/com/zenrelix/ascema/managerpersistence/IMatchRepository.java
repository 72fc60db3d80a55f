/*
 * Reads and updates MatchStored rows, each selected by the searchResultStoredId of the result it
 * belongs to. Reads return full entities as a List or a Stream, or DTOMatch and
 * DailyRecordMatchDTO projections built by JPQL constructor expressions, so the argument order
 * must match those constructors. Writes are JPQL bulk statements: deleteByResultIds removes the
 * matches of many results at once, and setStatus and setStatusWhereFound rewrite the status fields
 * of one result's matches.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DailyRecordMatchDTO;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.dto.DTOMatch;

import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository of SearchResult matches. Maps to {@link MatchStored}.
 */
public interface IMatchRepository extends CrudRepository<MatchStored, Long> {

    /**
     * Applies the same filter as list and findBySearchResult, but loads only the five DTO columns
     * instead of whole entities.
     */
    @Query("select new com.zenrelix.ascema.managerdomain.dto.DTOMatch(sr.id, sr.patternDisplayName," +
            "sr.decoratedPatternDisplayName, sr.confidence, sr.status)  from MatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    List<DTOMatch> findBySearchResultStoredId(@Param("searchResultStoredId") Long searchResultStoredId);

    /**
     * The Stream holds an open result set, so the caller must consume and close it inside a
     * transaction it has opened.
     */
    @Query("select sr from MatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    Stream<MatchStored> stream(@Param("searchResultStoredId") Long searchResultStoredId);

    @Query("select sr from MatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    List<MatchStored> list(@Param("searchResultStoredId") Long searchResultStoredId);

    @Query("select new com.zenrelix.ascema.managerdomain.dto.DTOMatch(sr.id, sr.patternDisplayName, " +
            "sr.decoratedPatternDisplayName, sr.confidence, sr.status)  from MatchStored sr where sr.searchResultStoredId = :searchResultStoredId and sr.status = :status")
    List<DTOMatch> findByStatus(@Param("searchResultStoredId") Long searchResultStoredId, @Param("status") int status);

    /**
     * Returns the number of rows deleted. As a bulk statement it runs no JPA cascades or callbacks
     * and leaves MatchStored entities that are already loaded in the persistence context.
     */
    @Modifying
    @Transactional
    @Query("delete from MatchStored sr where sr.searchResultStoredId in :ids")
    int deleteByResultIds(@Param("ids") List<Long> ids);

    @Query("select sr from MatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    List<MatchStored> findBySearchResult(@Param("searchResultStoredId") Long searchResultStoredId);

    /**
     * Flushes pending changes before the update and clears the persistence context after it, so
     * entities loaded earlier become detached and must be reloaded to see the new values. Returns
     * the number of matches updated.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("update MatchStored sr set sr.resultStatusReason =:resultStatusReason, sr.status = :status , " +
            "sr.customStatusReason = :customStatusReason, sr.lastStatusChange = :lastStatusChange " +
            " where sr.searchResultStoredId =:searchResultStoredId")
    int setStatus(@Param("searchResultStoredId") Long searchResultStoredId,
                  @Param("status") int status,
                  @Param("resultStatusReason") int resultStatusReason,
                  @Param("customStatusReason") String customStatusReason,
                  @Param("lastStatusChange") Instant lastStatusChange);



    /**
     * Works like setStatus but leaves customStatusReason alone and changes only matches whose
     * status is still 0. For a result with three matches, one of them already non-zero, it updates
     * two rows and returns 2.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("update MatchStored sr set sr.resultStatusReason =:resultStatusReason, sr.status = :status ," +
            "sr.lastStatusChange = :lastStatusChange " +
            " where sr.searchResultStoredId = :searchResultStoredId AND sr.status=0")
    int setStatusWhereFound(@Param("searchResultStoredId") Long searchResultStoredId,
                            @Param("status") int status,
                            @Param("resultStatusReason") int resultStatusReason,
                            @Param("lastStatusChange") Instant lastStatusChange);

    @Query("select new com.zenrelix.ascema.managerdomain.domain.DailyRecordMatchDTO(sr.lastStatusChange, sr.status, sr.resultStatusReason, sr.patternDisplayName)  from MatchStored sr where sr.searchResultStoredId = :searchResultStoredId")
    List<DailyRecordMatchDTO> findDailyRecordDTOByStoredId(@Param("searchResultStoredId") Long searchResultStoredId);
}
