package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import org.springframework.data.repository.CrudRepository;

/**
 * Repositiory of type JPA interface {@link TaskInstance}.
 */
public interface ITaskInstanceRepository extends CrudRepository<TaskInstance, String> {
    /**
     * Returns null when no instance has that uid.
     */
    TaskInstance findByUid(String uid);
}
