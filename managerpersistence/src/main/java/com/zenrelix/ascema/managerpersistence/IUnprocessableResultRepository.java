/*
 * Stores UnprocessableResultStored rows keyed by task instance, device, path and reason. Derived
 * methods find one exact row, count or delete by task and optionally by device, and page a task's
 * rows. The JPQL queries filter on a case-insensitive substring of filePath and sort by device
 * name, path and reason.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;
import com.zenrelix.ascema.parsers.UnprocessableReason;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repostory of type JPA interface {@link UnprocessableResultStored}.
 */
public interface IUnprocessableResultRepository extends CrudRepository<UnprocessableResultStored, Long>, PagingAndSortingRepository<UnprocessableResultStored, Long> {

    /**
     * Returns empty when no row matches. If several rows share all five values, Spring Data throws
     * rather than picking one.
     */
    Optional<UnprocessableResultStored> findByTaskInstanceIdAndDeviceIdAndFilePathAndReasonAndReasonType(String taskInstanceUid, String deviceId, String filePath, String reason, UnprocessableReason reasonType);

    Page<UnprocessableResultStored> findByTaskInstanceId(String uid, Pageable pageable);

    /**
     * Spring Data runs a derived delete by loading each matching entity and removing it, so entity
     * callbacks and cascades apply, unlike JPQL bulk deletes.
     */
    @Modifying
    @Transactional
    void deleteByTaskInstanceId(String uid);

    @Modifying
    @Transactional
    void deleteByTaskInstanceIdAndDeviceId(String uid, String deviceId);

    long countByTaskInstanceId(String uid);

    long countByTaskInstanceIdAndDeviceId(String instanceUid, String device);

    /**
     * Takes deviceId before taskId, the reverse of the derived methods, so callers must pass the
     * arguments in this order.
     */
    @Query("select sr from UnprocessableResultStored sr where sr.taskInstanceId = :taskId and sr.deviceId=:deviceId and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') order  by sr.deviceName asc, sr.filePath asc, sr.reason asc")
    Page<UnprocessableResultStored> getForDeviceTaskAndFilter(@Param("deviceId") String deviceId, @Param("taskId") String taskId, @Param("filter") String filter, Pageable pageable);

    @Query("select sr from UnprocessableResultStored sr where sr.taskInstanceId = :taskId and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') order  by sr.deviceName asc, sr.filePath asc, sr.reason asc")
    Page<UnprocessableResultStored> getForTaskAndFilter(@Param("taskId") String taskId, @Param("filter") String filter, Pageable pageable);

    /**
     * Runs the same query as getForTaskAndFilter without paging. The Stream must be consumed and
     * closed inside a transaction the caller holds.
     */
    @Query("select sr from UnprocessableResultStored sr where sr.taskInstanceId = :taskId and UPPER(sr.filePath) like CONCAT('%',UPPER(:filter),'%') order  by sr.deviceName asc, sr.filePath asc, sr.reason asc")
    Stream<UnprocessableResultStored> streamByTaskInstanceIdAndFilter(@Param("taskId") String taskId, @Param("filter") String filter);
}
