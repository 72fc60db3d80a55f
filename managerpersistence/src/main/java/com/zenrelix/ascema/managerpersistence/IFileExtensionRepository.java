/*
 * Spring Data CRUD repository for FileExtension entities keyed by a String id.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.FileExtension;

import org.springframework.data.repository.CrudRepository;

public interface IFileExtensionRepository extends CrudRepository<FileExtension, String> {
}
