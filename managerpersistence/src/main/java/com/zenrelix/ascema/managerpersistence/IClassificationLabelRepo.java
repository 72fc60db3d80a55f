/*
 * Spring Data repository for saved classification labels keyed by Long; lookup and delete by
 * pattern name are derived from method names, and two JPQL queries return the distinct pattern
 * names and words as sets.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.SavedClassificationLabels;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface IClassificationLabelRepo extends CrudRepository<SavedClassificationLabels, Long>{

    List<SavedClassificationLabels> findAllByPatternName(String patternName);
    
     @Query("SELECT DISTINCT en.patternName FROM SavedClassificationLabels en")
    Set<String> findAllDistinctPatternNames();
    
    @Query("SELECT DISTINCT en.word FROM SavedClassificationLabels en")
    Set<String> findAllDistinctWords();
    
    /**
     * Deletes every row with the pattern name, in its own transaction.
     */
    @Transactional
    @Modifying
    void deleteByPatternName(String patternName);
}
