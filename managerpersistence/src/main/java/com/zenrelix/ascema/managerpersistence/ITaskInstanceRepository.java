package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositiory of type JPA interface {@link TaskInstance}.
 * Query methods read in a transaction: PostgreSQL cannot read the large-object column outside one.
 */
@Transactional(readOnly = true)
public interface ITaskInstanceRepository extends CrudRepository<TaskInstance, String> {
    /**
     * Returns null when no instance has that uid.
     */
    TaskInstance findByUid(String uid);
}
