/*
 * Stores SecondaryConfig entities by String id and finds one by name, returning null when none
 * matches.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;

import org.springframework.data.repository.CrudRepository;

/**
 * Persistence of {@link com.zenrelix.ascema.managerdomain.domain.SecondaryConfig}
 */
public interface ISecondaryConfigRepository extends CrudRepository<SecondaryConfig, String> {
    SecondaryConfig findByName(String name);
}
