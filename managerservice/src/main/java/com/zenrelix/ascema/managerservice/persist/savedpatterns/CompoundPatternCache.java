/*
 * Keeps an in-memory map from description to compound pattern in front of PatternStore, while
 * lookups by name and the full list always go to the store. init must be called once to fill the
 * map, and addOrUpdate and delete keep it in step with writes to the store.
 */
package com.zenrelix.ascema.managerservice.persist.savedpatterns;

import com.zenrelix.ascema.managerdomain.domain.SavedCompoundPattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CompoundPatternCache {
       
    private final Map<String, SavedCompoundPattern> byDescriptionCache = new HashMap<>();
    private final PatternStore repo;
    
    public CompoundPatternCache(PatternStore store){
        this.repo = store;
    }
    
    public void init(){
        
        List<SavedCompoundPattern> all = getAll();
        
        for(SavedCompoundPattern p : all){
            // If two patterns share a description, the one later in the list replaces the earlier
            // one in the map.
            byDescriptionCache.put(p.getDescription(), p);
        }
    }

    public Optional<SavedCompoundPattern> findByName(String name) {
        return repo.getCompoundByName(name);
    }
    
     public Optional<SavedCompoundPattern> findByDescription(String desc) {
        
        SavedCompoundPattern ret = byDescriptionCache.get(desc);
        if(ret==null){
            return Optional.empty();
        }
        
        return Optional.of(ret);
    }

    public SavedCompoundPattern addOrUpdate(SavedCompoundPattern req, String user) {
      // On update, the entry under the previously stored description is dropped first.
      findByName(req.getName()).ifPresent(old -> byDescriptionCache.remove(old.getDescription()));
      // The cache is changed before saveCompound runs, so it holds the new entry even if the save
      // then throws.
      byDescriptionCache.put(req.getDescription(), req);
      return repo.saveCompound(req, user);
    }

    public synchronized boolean delete(String name, String user) {
        // The stored pattern is read to find its description; a name not in the store returns
        // false and leaves both cache and store untouched.
        Optional<SavedCompoundPattern> s = findByName(name);

        if(!s.isPresent()){
            return false;
        }
        
        SavedCompoundPattern pat = s.get();
        
        byDescriptionCache.remove(pat.getDescription());
        repo.deletePatternByName(pat.getName(), user);
        return true;
    }

    public List<SavedCompoundPattern> getAll() {
        return repo.getAllCompound();
    }

}
