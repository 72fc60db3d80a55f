/*
 * CRUD access to stored cloud credentials keyed by a String id; no query methods are declared.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;

import org.springframework.data.repository.CrudRepository;

public interface ICloudCredentialsRepository extends CrudRepository<CloudCredentialStored, String> {
    
}
