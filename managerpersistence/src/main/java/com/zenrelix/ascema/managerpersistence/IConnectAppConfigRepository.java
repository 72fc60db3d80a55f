/*
 * CRUD access to stored connect app configurations keyed by a String id, using only the inherited
 * CrudRepository methods.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.ConnectAppConfigurationStored;

import org.springframework.data.repository.CrudRepository;

public interface IConnectAppConfigRepository extends CrudRepository<ConnectAppConfigurationStored, String>{
    
}
