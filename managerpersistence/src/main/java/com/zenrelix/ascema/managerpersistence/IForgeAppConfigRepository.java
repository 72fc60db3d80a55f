/*
 * Spring Data CRUD repository for Forge configuration records, with the host name as the String
 * id.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.ForgeAppConfigurationStored;

import org.springframework.data.repository.CrudRepository;

public interface IForgeAppConfigRepository extends CrudRepository<ForgeAppConfigurationStored, String> {
	
}
