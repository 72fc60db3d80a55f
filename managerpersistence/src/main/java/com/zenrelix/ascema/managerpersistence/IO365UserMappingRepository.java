/*
 * Stores O365UserMapping rows by a String id and finds them by email, either as one Optional or as
 * a List of all matches.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.O365UserMapping;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface IO365UserMappingRepository extends CrudRepository<O365UserMapping, String> {
    public Optional<O365UserMapping> findByEmail(String email);

    public List<O365UserMapping> findAllByEmail(String email);
}
