/*
 * Keeps PatternIgnore entries that pair a pattern name with an ignore value. It finds or deletes
 * them either by pattern name alone or by the exact pair, and each delete returns the number of
 * rows it removed.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.PatternIgnore;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface IPatternIgnoreRepository extends CrudRepository<PatternIgnore, Long> {
    List<PatternIgnore> findByPatternName(String pattern);

    Optional<PatternIgnore> findByPatternNameAndIgnore(String pattern, String ignore);

    @Modifying
    @Transactional
    long deleteByPatternName(String pattern);

    @Modifying
    @Transactional
    long deleteByPatternNameAndIgnore(String pattern, String ignore);
}
