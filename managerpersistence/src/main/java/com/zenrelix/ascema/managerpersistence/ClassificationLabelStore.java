/*
 * Stores per-pattern classification labels through IClassificationLabelRepo, keyed by a pattern's
 * display name, and falls back to a pattern's built-in tags when none are stored. A Guava
 * LoadingCache sits in front of lookups by display name plus serialised name. Its loader reads the
 * stored labels first and asks PatternFactory for default tags only when the stored set is empty.
 * storedPatternNames records which display names have stored rows: it is filled once after
 * injection, then kept in step by setForPattern and revertToDefault, which also drop the affected
 * cache entries so the next read reloads.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.managerdomain.domain.SavedClassificationLabels;
import com.zenrelix.ascema.managerdomain.web.importexport.ClassificationLabelExport;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClassificationLabelStore {

  private static final Logger LOG = Logger.getLogger(ClassificationLabelStore.class.getName());

  @Autowired private IClassificationLabelRepo repo;

  /**
   * Holds the names found at startup plus changes made through this store; rows written to the
   * repo by other code are not reflected here.
   */
  private final Set<String> storedPatternNames = new HashSet<>();

  /**
   * Cache key whose equality covers both names, so one display name used with two serialised names
   * is cached as two entries.
   */
  private record PatternDisplayNameAndName(String displayName, String name) {}
  
  /**
   * Holds at most 20 entries; Guava evicts entries once that size is exceeded.
   */
  private final LoadingCache<PatternDisplayNameAndName, Set<String>> labelCache =
      CacheBuilder.newBuilder()
          .maximumSize(20)
          .build(
              new CacheLoader<>() {
                @Override
                public Set<String> load(PatternDisplayNameAndName pair) {
                  try {
                    // Stored labels take priority; an empty stored set counts as no override, so
                    // the default tags are used instead.
                    Set<String> ret = getForPattern(pair.displayName);
                    if(ret.isEmpty()) {
                        // Default tags come from the pattern rebuilt from its serialised name with
                        // empty context words; if no pattern can be built, the empty set is
                        // returned and cached.
                        Optional<IDisplayPattern> opt = PatternFactory.displayPatternFromName(pair.name, PatternContextWords.empty());
                        if(opt.isPresent()) {
                          ret = opt.get().getTags();
                        }
                    }
                    return ret;
                  } catch (Exception e) {
                    LOG.warning(e.getMessage());
                    return Collections.emptySet();
                  }
                }
              });

  /**
   * Runs once after the repo is injected and loads every display name that has stored labels.
   */
  @PostConstruct
  public void afterPropertiesSet() throws Exception {
    for (String s : repo.findAllDistinctPatternNames()) {
      storedPatternNames.add(s);
    }
  }
  
  
  public Set<String> getAdditionalLabels() {
      return repo.findAllDistinctWords();
  }

  public boolean hasForPattern(String patternDisplayName) {
    return storedPatternNames.contains(patternDisplayName);
  }

  /**
   * Reads through the cache, so stored labels or defaults are computed once per key until eviction
   * or invalidation.
   */
  public Set<String> getForPatternOrDefault(String patternDisplayName, String patternSerialisedName) {
    try {
        return labelCache.get(new PatternDisplayNameAndName(patternDisplayName,patternSerialisedName));
      } catch (ExecutionException ex) {
       Logger.getLogger(ClassificationLabelStore.class.getName()).log(Level.SEVERE, null, ex);
        return Collections.emptySet();
      }
  }

  /**
   * Queries the repo directly, bypassing the cache; returns an empty set when nothing is stored
   * for the name.
   */
  public Set<String> getForPattern(String patternDisplayName) {
      Set<String> ret = new HashSet<>();
      for (SavedClassificationLabels w : repo.findAllByPatternName(patternDisplayName)) {
        ret.add(w.getWord());
      }
      return ret;
  }

  /**
   * The stored rows are deleted before the exact key is invalidated and reloaded, so the loader
   * finds no stored labels and the returned set is the pattern's default tags.
   */
  public Set<String> revertToDefault(String patternDisplayName, String patternSerialisedName) {
    repo.deleteByPatternName(patternDisplayName);
    storedPatternNames.remove(patternDisplayName);
    var key = new PatternDisplayNameAndName(patternDisplayName, patternSerialisedName);
    labelCache.invalidate(key);
    LOG.log(Level.INFO, "Revert classification labels to default for {0}", patternDisplayName);
    try {
        return labelCache.get(key);
    } catch (ExecutionException ex) {
        LOG.log(Level.SEVERE, null, ex);
        return Collections.emptySet();
    }
  }

  /**
   * Replaces rather than merges: existing rows for the display name are deleted before the new
   * words are saved. An empty words set saves no rows but still adds the name to
   * storedPatternNames.
   */
  public void setForPattern(String patternDisplayName, Set<String> words) {
    repo.deleteByPatternName(patternDisplayName);
    List<SavedClassificationLabels> toSet = new ArrayList<>();
    for (String word : words) {
      toSet.add(new SavedClassificationLabels(patternDisplayName, word));
    }
    repo.saveAll(toSet);
    storedPatternNames.add(patternDisplayName);
    // Drops every cached entry for this display name, whatever serialised name it was cached with,
    // because only the display name is known here.
    labelCache.asMap().keySet().removeIf(k -> k.displayName().equals(patternDisplayName));
    LOG.log(Level.INFO, "Set classification labels for {0}", patternDisplayName);
  }

  /**
   * Reads stored words only and never falls back to default tags.
   */
  public ClassificationLabels getPatternClassificationLabels(String patternDisplayName) {
    Set<String> words = getForPattern(patternDisplayName);
    if (words.isEmpty()) {
        return ClassificationLabels.empty();
    }
    return ClassificationLabels.fromWords(words);
  }

  /**
   * Groups all stored rows by pattern name into one export per pattern; the order follows HashMap
   * iteration and is not stable.
   */
  public List<ClassificationLabelExport> getAllForExport() {
    List<ClassificationLabelExport> ret = new ArrayList<>();
    Map<String, Set<String>> all = new HashMap<>();
    for (SavedClassificationLabels cw : repo.findAll()) {
      if (!all.containsKey(cw.getPatternName())) {
        all.put(cw.getPatternName(), new HashSet<>());
      }
      all.get(cw.getPatternName()).add(cw.getWord());
    }
    for (String pat : all.keySet()) {
      ret.add(new ClassificationLabelExport(pat, all.get(pat)));
    }
    return ret;
  }  
  
}
