/*
 * Stores per-pattern context words through IContextWordRepo, keyed by pattern display name.
 * storedPatternNames is an in-memory record of which names have stored words: it is filled from
 * the repo once after injection, then kept current by setForPattern and revertToDefault. Reads of
 * the words themselves go straight to the repo, with no cache.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.managerdomain.domain.SavedContextWords;
import com.zenrelix.ascema.managerdomain.web.importexport.ContextWordExport;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContextWordStore {
    
  @Autowired private IContextWordRepo repo;

  /**
   * Holds the names found at startup plus changes made through this store; rows written to the
   * repo by other code are not reflected here.
   */
  private final Set<String> storedPatternNames = new HashSet<>();  
  
  @PostConstruct
  public void afterPropertiesSet() throws Exception {
    for(String s : repo.findAllDistinctPatternNames()) {
      storedPatternNames.add(s);
    }
  }
  
  public boolean hasForPattern(String patternDisplayName) {
      return storedPatternNames.contains(patternDisplayName);
  }

  public Set<String> getForPattern(String patternDisplayName) {
      Set<String> ret = new HashSet<>();
      for(SavedContextWords w : repo.findAllByPatternName(patternDisplayName)) {
        ret.add(w.getWord());
      }
      return ret;
  }
  
  
  /**
   * Removes the stored words, so getPatternContextWords returns empty context words for this name
   * afterwards.
   */
  public void revertToDefault(String patternDisplayName) {
      repo.deleteByPatternName(patternDisplayName);
      storedPatternNames.remove(patternDisplayName);
  }
  
  /**
   * Replaces the existing words for the name; an empty set deletes them but still marks the name
   * as stored.
   */
  public void setForPattern(String patternDisplayName, Set<String> words) {
    repo.deleteByPatternName(patternDisplayName);
    List<SavedContextWords> toSet = new ArrayList<>();
    for(String word : words) {
      toSet.add(new SavedContextWords(patternDisplayName, word));
    }
    repo.saveAll(toSet);
    storedPatternNames.add(patternDisplayName);
  }
  
  /**
   * An empty stored set maps to PatternContextWords.empty() rather than to fromWords.
   */
  public PatternContextWords getPatternContextWords(String patternDisplayName) {
    Set<String> words = getForPattern(patternDisplayName);
    if(words.isEmpty()) {
        return PatternContextWords.empty();
    }
    return PatternContextWords.fromWords(words);
  }

 
  /**
   * Groups all stored rows by pattern name into one export per pattern; the order follows HashMap
   * iteration.
   */
  public List<ContextWordExport> getAllForExport() {
      List<ContextWordExport> ret = new ArrayList<>();
      Map<String,Set<String>> all = new HashMap<>();
      for(SavedContextWords cw : repo.findAll()) {
          if(!all.containsKey(cw.getPatternName())) {
              all.put(cw.getPatternName(), new HashSet<>());
          }
          all.get(cw.getPatternName()).add(cw.getWord());
      }
      for(String pat : all.keySet()) {
        ret.add(new ContextWordExport(pat, all.get(pat)));
      }
      return ret;
  }
    
}
