package com.zenrelix.ascema.managerpersistence.savedpatterns;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data repository for saved patterns keyed by a String id; finder methods are derived from
 * their names.
 * Query methods read in a transaction: PostgreSQL cannot read the large-object column outside one.
 */
@Transactional(readOnly = true)
public interface ISavedPatternRepository extends CrudRepository<SavedPattern, String> {
    Iterable<SavedPattern> findByType(SpecialPatternType type);
    /**
     * Name match ignores case, so names differing only in case count as the same saved pattern.
     */
    Optional<SavedPattern> findBySavedNameIgnoreCase(String savedName);
}
