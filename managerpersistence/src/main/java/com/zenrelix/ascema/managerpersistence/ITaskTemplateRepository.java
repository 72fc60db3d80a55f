package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositiory of type JPA interface {@link TaskTemplate}.
 * Query methods read in a transaction: PostgreSQL cannot read the large-object column outside one.
 */
@Transactional(readOnly = true)
public interface ITaskTemplateRepository extends CrudRepository<TaskTemplate, String> {
    /**
     * Returns null when no template has that uid.
     */
    TaskTemplate findByUid(String uid);

    /**
     * Case-insensitive, so names that differ only by case fail here with more than one result.
     */
    TaskTemplate findByDisplayNameIgnoreCase(String displayName);
}
