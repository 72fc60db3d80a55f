/*
 * Queries, updates and deletes SearchResultStored rows by task instance, device, file path and
 * actionable id. Lookups return full entities, DTOResult or DTOResultIgnore projections, bare ids,
 * or pages of actionable ids and id-path pairs. The paged queries treat filter as a
 * case-insensitive substring of filePath by upper-casing both sides inside a LIKE pattern, so
 * "tmp" matches "C:/TMP/a.txt". Each Stream keeps a result set open and must be consumed and
 * closed inside a transaction. Only findIgnoreDTO declares one, with SUPPORTS propagation, which
 * joins the caller's transaction rather than starting its own.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTOResult;
import com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath;
import com.zenrelix.ascema.managerdomain.dto.DTOResultIgnore;

import jakarta.persistence.QueryHint;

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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for the SearchResult entity {@link SearchResultStored}.
 */
public interface ISearchResultRepository extends CrudRepository<SearchResultStored, Long>, PagingAndSortingRepository<SearchResultStored, Long> {

    /**
     * The read-only hint makes Hibernate skip dirty checking for the streamed entities, so changes
     * made to them are not written back.
     */
    @QueryHints(value = {@QueryHint(name = "org.hibernate.readOnly", value = "true")})
    @Query("select sr from SearchResultStored sr where sr.taskInstanceId = :jobId")
    Stream<SearchResultStored> streamTaskInstanceId(@Param("jobId") String jobId);

    /**
     * Streams id, device, path and area for every stored result with no filter, so its cost grows
     * with the whole table.
     */
    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTOResultIgnore( sr.id,  sr.deviceId, sr.filePath, sr.area)" +
            "from SearchResultStored sr ")
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    Stream<DTOResultIgnore> findIgnoreDTO();

    @Query("select sr.id from SearchResultStored sr where sr.taskInstanceId = :jobId")
    List<Long> findIdsForTaskInstance(@Param("jobId") String jobId);

    @Query("select sr.id from SearchResultStored sr where sr.taskInstanceId = :jobId and sr.deviceId=:deviceId")
    List<Long> findIdsForTaskInstanceAndDeviceId(@Param("jobId") String jobId, @Param("deviceId") String deviceId);

    /**
     * Bulk delete by primary key. It runs no JPA cascades or callbacks.
     */
    @Modifying
    @Transactional
    @Query("delete from SearchResultStored sr where sr.id in :ids")
    void deleteByIds(@Param("ids") List<Long> ids);

    @Query("select count(sr)  from SearchResultStored sr where sr.taskInstanceId = :taskInstanceId")
    long getResultsCountForTaskInstance(@Param("taskInstanceId") String taskInstanceId);

    /**
     * Projects twelve columns into DTOResult in constructor order. The Stream needs a transaction
     * held by the caller.
     */
    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTOResult( sr.id, sr.userId, sr.deviceId, " +
            "sr.filePath, sr.deviceName, sr.owner, sr.userStr, sr.lastModifiedBy, sr.area, sr.eventDate, " +
            "sr.taskInstanceId, sr.link)" +
            "from SearchResultStored sr where sr.taskInstanceId = :jobId and sr.deviceId = :deviceId")
    Stream<DTOResult> findByTaskInstanceIdAndDeviceId(@Param("jobId") String jobId, @Param("deviceId") String deviceId);

    @Query("select  sr from SearchResultStored sr where sr.taskInstanceId = :jobId and sr.deviceId = :deviceId")
    Stream<SearchResultStored> findStoredByTaskInstanceIdAndDeviceId(@Param("jobId") String jobId, @Param("deviceId") String deviceId);

    List<SearchResultStored> findByTaskInstanceIdAndDeviceIdAndFilePath(String taskInstanceId, String deviceId, String filePath);

    List<SearchResultStored> findByTaskInstanceIdAndDeviceIdAndActionableId(String taskInstanceId, String deviceId, String actionableId);

    List<SearchResultStored> findByActionableId(String actionableId);

    List<SearchResultStored> findByActionableIdAndTaskInstanceId(String actionableId, String taskInstanceId);

    List<SearchResultStored> findByTaskInstanceIdAndDeviceIdAndFilePathAndSubPath(String taskInstanceId, String deviceId, String filePath, String subPath);

    /**
     * types binds an IN list, so a result matches when its BaseResult.ResultType equals any listed
     * value.
     */
    List<SearchResultStored> findByDeviceIdAndFilePathAndTypeIn(String deviceId, String filePath, List<BaseResult.ResultType> types);

    /**
     * Finds results with the same device, path, sub-path and one of the listed types that were
     * stored under a task instance other than taskInstance.
     */
    List<SearchResultStored> findByDeviceIdAndFilePathAndSubPathAndTypeInAndTaskInstanceIdNot(String deviceId, String filePath, String subPath, List<BaseResult.ResultType> types, String taskInstance);

    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTOResult( sr.id, sr.userId, sr.deviceId, " +
            "sr.filePath, sr.deviceName, sr.owner, sr.userStr, sr.lastModifiedBy, sr.area, sr.eventDate, " +
            "sr.taskInstanceId, sr.link)" +
            "from SearchResultStored sr where  sr.deviceId = :deviceId and sr.quarantined = true")
    Stream<DTOResult> findByDeviceIdAndQuarantinedTrue(@Param("deviceId") String deviceId);

    /**
     * Overwrites timesFound with the given value rather than incrementing it. Without
     * clearAutomatically, a SearchResultStored already loaded in the persistence context keeps its
     * old count.
     */
    @Modifying
    @Transactional
    @Query("UPDATE SearchResultStored sr set sr.timesFound = :times  WHERE sr.id = :id")
    void setTimesFound(@Param("id") Long id, @Param("times") int times);

    /**
     * Returns a page of distinct non-empty actionable ids for one task and device, ordered by the
     * largest filePath in each group. isUndo is compared with hasPerformedAction: true lists ids
     * whose action was performed, false lists those not yet performed. Rows with hasIgnoredAction
     * set are left out. The characters % and _ in filter are not escaped, so they act as LIKE
     * wildcards.
     */
    @Query("select sr.actionableId   from SearchResultStored sr where actionableId !=''" +
            " and sr.taskInstanceId = :taskId and sr.deviceId=:deviceId and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') and sr.hasPerformedAction = :isUndo and sr.hasIgnoredAction=false" +
            " group by sr.actionableId order by MAX(sr.filePath)")
    Page<String> distinctActionableIdHideIgnored(@Param("taskId") String taskId, @Param("deviceId") String deviceId, @Param("filter") String filter, @Param("isUndo") boolean isUndo, Pageable pageable);

    /**
     * Uses the same grouping, ordering and isUndo rule as distinctActionableIdHideIgnored, but
     * keeps rows marked as ignored.
     */
    @Query("select sr.actionableId  from SearchResultStored sr where actionableId !=''" +
            " and sr.taskInstanceId = :taskId and sr.deviceId=:deviceId and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') and sr.hasPerformedAction = :isUndo" +
            " group by sr.actionableId order by MAX(sr.filePath)")
    Page<String> distinctActionableIdShowIgnored(@Param("taskId") String taskId, @Param("deviceId") String deviceId, @Param("filter") String filter, @Param("isUndo") boolean isUndo, Pageable pageable);

    /**
     * Pages the quarantined results of the given tasks and device whose path contains filter. The
     * not-exists subquery keeps only the highest-id row for each filePath: if rows 5 and 9 share a
     * path, row 5 is dropped because row 9 has a larger id. The subquery compares against every
     * stored row, whatever its task, device or quarantine state, so a path whose newest row fails
     * those conditions returns nothing.
     */
    @Query("select new com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath(sr.id,sr.filePath,sr.quarantinePath,sr.taskInstanceId) " +
            " from SearchResultStored sr where sr.taskInstanceId IN :taskIds and sr.deviceId=:deviceId" +
            " and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') and sr.quarantined = true" +
            " and not exists (select 1 from SearchResultStored t where t.filePath = sr.filePath and sr.id < t.id)")
    Page<DTOResultIdAndPath> resultsIdAndPathAndQuarantined(@Param("deviceId") String deviceId, @Param("taskIds") List<String> taskIds, @Param("filter") String filter, Pageable pageable);

    /**
     * Same as resultsIdAndPathAndQuarantined, but for results that are not quarantined. It skips
     * rows whose quarantinePath holds the '#DELETED#' marker and passes a constant to the DTO
     * instead of the quarantine path.
     */
    @Query("select new com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath(sr.id,sr.filePath,\"\",sr.taskInstanceId) " +
            " from SearchResultStored sr where sr.taskInstanceId IN :taskIds and sr.deviceId=:deviceId" +
            " and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') and sr.quarantined = false and sr.quarantinePath != '#DELETED#'" +
            " and not exists (select 1 from SearchResultStored t where t.filePath = sr.filePath and sr.id < t.id)")
    Page<DTOResultIdAndPath> resultsIdAndPathAndNotQuarantined(@Param("deviceId") String deviceId, @Param("taskIds") List<String> taskIds, @Param("filter") String filter, Pageable pageable);
}
