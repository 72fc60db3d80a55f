package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository tracking per-device state within a task instance.
 */
public interface IJobDeviceStateRepository extends CrudRepository<JobDeviceState, Integer> {

    List<JobDeviceState> findAllByTaskInstanceId(String taskInstanceId);

    /**
     * Returns an Optional that is empty when there is no row for the pair; more than one row for
     * the same pair throws.
     */
    Optional<JobDeviceState> findByTaskInstanceIdAndDeviceId(String taskInstanceId, String deviceId);

    /**
     * Writes a device's progress alone, so that a progress report handled beside a state change
     * cannot write back the state it read before that change.
     */
    @Transactional
    @Modifying
    @Query("update JobDeviceState s set s.filesSearched = :files, s.bytesSearched = :bytes"
            + " where s.taskInstanceId = :taskInstanceId and s.deviceId = :deviceId")
    int updateProgress(@Param("taskInstanceId") String taskInstanceId, @Param("deviceId") String deviceId,
            @Param("files") long files, @Param("bytes") long bytes);
}
