package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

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
}
