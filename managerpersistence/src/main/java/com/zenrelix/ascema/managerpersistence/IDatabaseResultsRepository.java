/*
 * Spring Data repository for stored database search results with a Long id, mixing derived
 * finders, JPQL queries with read-only hints, and bulk updates of the ignored flag. Results are
 * paged or counted per task and pattern display name above a minimum confidence. The ignored flag
 * is set either per result or across all results sharing a device, pattern and matching-text
 * digest.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTOPatternCount;

import jakarta.persistence.QueryHint;
import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * CrudRepository supplies save and lookup by id; PagingAndSortingRepository adds findAll with a
 * Sort or Pageable.
 */
public interface IDatabaseResultsRepository extends CrudRepository<DatabaseResultStored, Long>, PagingAndSortingRepository<DatabaseResultStored, Long> {

    // Get the pages of match results for the associated top level item (pattern, file path, etc.) choices
    Page<DatabaseResultStored> findAllByTaskInstanceIdAndPatternDisplayNameAndConfidenceGreaterThanEqual(String taskInstanceId, String patternDisplayName, int confidence, Pageable pageable);

    /**
     * Same page query as above but drops rows whose ignored flag is true; the confidence bound is
     * inclusive, so confidence 50 keeps results scored exactly 50.
     */
    Page<DatabaseResultStored> findAllByTaskInstanceIdAndPatternDisplayNameAndConfidenceGreaterThanEqualAndIgnoredFalse(String taskInstanceId, String patternDisplayName, int confidence, Pageable pageable);

    // Get all of the matches in a cell that have been detected for this current pattern
    List<DatabaseResultStored> findAllByTaskInstanceIdAndPatternDisplayNameAndRowNumAndColNumAndLocation(String taskInstanceId, String patternDisplayName, int row, int col, int location);

    /**
     * The read-only hint tells Hibernate not to keep snapshots for dirty checking, so edits to
     * streamed entities are not flushed back. The stream needs a surrounding transaction and must
     * be closed after use.
     */
    @Query("select sr from DatabaseResultStored sr where sr.taskInstanceId = :taskId")
    @QueryHints(value = @QueryHint(name = "org.hibernate.readOnly", value = "true"))
    Stream<DatabaseResultStored> streamTaskInstanceId(@Param("taskId") String taskId);

    /**
     * Per pattern display name, the first count is distinct row numbers and the second is rows
     * with a non-null column number; rows at (1,2), (1,3), (4,1) give (2, 3, name).
     */
    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTOPatternCount(count(distinct sr.rowNum),count(sr.colNum),sr.patternDisplayName) from DatabaseResultStored sr where sr.taskInstanceId = :taskId group by sr.patternDisplayName")
    @QueryHints(value = @QueryHint(name = "org.hibernate.readOnly", value = "true"))
    List<DTOPatternCount> getPatternCountsForTaskId(@Param("taskId") String taskId);

    /**
     * As a derived delete it loads the task's entities and removes each one, rather than issuing
     * one bulk statement.
     */
    @Transactional
    @Modifying
    void deleteByTaskInstanceId(@Param("taskId") String taskId);

    @Transactional
    @Modifying
    void deleteByTaskInstanceIdAndDeviceId(String taskId, String deviceId);

    // Get the pattern names and their match counts for this Task Id
    @Query("select sr.patternDisplayName as name ,count(*) as num from DatabaseResultStored sr where sr.taskInstanceId = :taskId and sr.confidence >= :confidence " +
            "group by sr.patternDisplayName ")
    @QueryHints(value = @QueryHint(name = "org.hibernate.readOnly", value = "true"))
    List<Tuple> getTopLevelsWithMinConfidence(@Param("taskId") String taskId, @Param("confidence") int confidence);

    // As above, but leaving out ignored results
    @Query("select sr.patternDisplayName as name ,count(*) as num from DatabaseResultStored sr where sr.taskInstanceId = :taskId " +
            "and sr.confidence >= :confidence and sr.ignored = false group by sr.patternDisplayName ")
    @QueryHints(value = @QueryHint(name = "org.hibernate.readOnly", value = "true"))
    List<Tuple> getUnignoredTopLevelsWithMinConfidence(@Param("taskId") String taskId, @Param("confidence") int confidence);

    /**
     * Returns 0 when the task has no results.
     */
    @Query("select count(sr)  from DatabaseResultStored sr where sr.taskInstanceId = :taskInstanceId")
    long getResultsCountForTaskInstance( @Param("taskInstanceId") String taskInstanceId);

    /**
     * Spans every task, listing each device id once.
     */
    @Query("select distinct(deviceId) from DatabaseResultStored")
    @QueryHints(value = @QueryHint(name = "org.hibernate.readOnly", value = "true"))
    List<String> getDistinctDeviceIds();


    /**
     * Bulk update without clearAutomatically, so an entity already loaded in the current
     * persistence context keeps its old ignored value until reloaded.
     */
    @Transactional
    @Modifying
    @Query("update DatabaseResultStored set ignored = :ignore where id = :id")
    void updateIgnoreFlag(@Param("id") Long id, @Param("ignore") boolean ignore);

    /**
     * Not limited to a task: every stored result of that device and pattern whose
     * matchingTextDigest equals hash is marked ignored.
     */
    @Transactional
    @Modifying
    @Query("update DatabaseResultStored rs set ignored = true where deviceId = :deviceId and patternDisplayName= :patName and matchingTextDigest = :hash")
    void setIgnoreFlagForIgnoreAdd(@Param("patName") String patternName, @Param("deviceId") String deviceId, @Param("hash") String hash);

    /**
     * Undoes the update above for the same device, pattern and digest.
     */
    @Transactional
    @Modifying
    @Query("update DatabaseResultStored rs set ignored = false where deviceId = :deviceId and patternDisplayName= :patName and matchingTextDigest = :hash")
    void unSetIgnoreFlagForIgnoreRemove(@Param("patName") String patternName, @Param("deviceId") String deviceId, @Param("hash") String hash);

    /**
     * Clears the flag for every result of the pattern on all devices and tasks.
     */
    @Transactional
    @Modifying
    @Query("update DatabaseResultStored rs set ignored = false where  patternDisplayName= :patName")
    void unSetIgnoreFlagForPattern(@Param("patName") String patternName);
}
