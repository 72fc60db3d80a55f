/*
 * Spring Data CRUD repository for DatabaseResultColumns entities, keyed by a String id.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DatabaseResultColumns;

import org.springframework.data.repository.CrudRepository;

public interface IDatabaseColumnsRepository extends CrudRepository<DatabaseResultColumns, String> {
}
