/*
 * Spring Data repository for saved context words keyed by Long, with derived lookup and delete by
 * pattern name and a JPQL query for distinct pattern names.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.SavedContextWords;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface IContextWordRepo extends CrudRepository<SavedContextWords, Long> {
    
    List<SavedContextWords> findAllByPatternName(String patternName);
    
    @Query("SELECT DISTINCT en.patternName FROM SavedContextWords en")
    List<String> findAllDistinctPatternNames();

    /**
     * Bulk delete of all rows with the pattern name, marked modifying and run in its own
     * transaction.
     */
    @Transactional
    @Modifying
    void deleteByPatternName(String patternName);
}
