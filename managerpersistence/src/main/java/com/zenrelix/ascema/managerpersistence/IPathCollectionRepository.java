package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.PathCollection;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository of {@link com.zenrelix.ascema.managerdomain.domain.PathCollection}.
 */
public interface IPathCollectionRepository extends CrudRepository<PathCollection, String> {
}
