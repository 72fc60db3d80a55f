/*
 * Queries and deletes RetrievalResultStored rows, mostly by taskInstanceId. The read methods use
 * read-only transactions with SUPPORTS propagation, so they join the caller's transaction when one
 * exists and otherwise run without one. For that reason the Stream from findByTaskInstanceId can
 * only be read inside a transaction the caller opens. The derived finders narrow a task's results
 * by device, user or file path, and findIdsForTaskInstance returns ids in the list form that
 * deleteByIds accepts.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTORetrievalResult;

import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for the SearchResult entity {@link RetrievalResultStored}.
 */
public interface IRetrievalSearchResultRepository extends CrudRepository<RetrievalResultStored, Long> {

    /**
     * Builds DTORetrievalResult from thirteen columns in constructor order. Unlike the DTOResult
     * projection in ISearchResultRepository, it also carries repoPath.
     */
    @Query("select  new com.zenrelix.ascema.managerdomain.dto.DTORetrievalResult( sr.id, sr.userId, sr.deviceId, " +
            "sr.filePath, sr.deviceName, sr.owner, sr.userStr, sr.lastModifiedBy, sr.area, sr.eventDate, " +
            "sr.taskInstanceId, sr.link, sr.repoPath)" +
            "from RetrievalResultStored sr where sr.taskInstanceId = :jobId")
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    Stream<DTORetrievalResult> findByTaskInstanceId(@Param("jobId") String jobId);


    /**
     * Returns full entities. Because of the Hibernate read-only hint, changes made to them are not
     * flushed back to the database.
     */
    @Query("select sr from RetrievalResultStored sr where sr.taskInstanceId = :jobId")
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    @QueryHints(value = {@QueryHint(name = "org.hibernate.readOnly", value = "true")})
    List<RetrievalResultStored> listByTaskInstanceId(@Param("jobId") String jobId);

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    List<RetrievalResultStored> findByTaskInstanceIdAndDeviceId(String taskInstanceId, String deviceId);

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    List<RetrievalResultStored> findByTaskInstanceIdAndUserId(String taskInstanceId, String userId);

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    List<RetrievalResultStored> findByTaskInstanceIdAndDeviceIdAndFilePath(String taskInstanceId, String deviceId, String filePath);

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    List<RetrievalResultStored> findByTaskInstanceIdAndFilePath(String taskInstanceId, String filePath);

    /**
     * Derived from the method name, so it counts the rows whose taskInstanceId equals the
     * argument.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    Long countByTaskInstanceId(@Param("jobId") String jobId);

    @Query("select sr.id from RetrievalResultStored sr where sr.taskInstanceId = :jobId")
    List<Long> findIdsForTaskInstance(@Param("jobId") String jobId);

    /**
     * Bulk delete by primary key. It runs no JPA cascades or entity callbacks.
     */
    @Modifying
    @Transactional
    @Query("delete from RetrievalResultStored sr where sr.id in :ids")
    void deleteByIds(@Param("ids") List<Long> ids);
}
