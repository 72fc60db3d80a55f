/*
 * Spring Data CRUD repository for DatabaseCredentialStored entities, keyed by a String id.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;

import org.springframework.data.repository.CrudRepository;

public interface IDatabaseCredentialsRepository extends CrudRepository<DatabaseCredentialStored, String>{
}
