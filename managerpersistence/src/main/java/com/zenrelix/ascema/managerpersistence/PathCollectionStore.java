/*
 * Manages named path collections in IPathCollectionRepository, keyed by name. Lookups treat a null
 * or blank name as absent without querying the repository. createOrUpdate builds on these lookups
 * to reuse the stored collection or create a new one, then replaces its paths and saves it.
 * getAllForExport wraps every stored collection in a PathCollectionExport.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.web.importexport.PathCollectionExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PathCollectionStore {
    private static final Logger LOG = Logger.getLogger(PathCollectionStore.class.getName());
    
    @Autowired
    private IPathCollectionRepository repo;
    
    @Transactional( readOnly = true)
    public Iterable<PathCollection> getAllLists(){
        return repo.findAll();
    }
    
    @Transactional( readOnly = true)
    public Optional<PathCollection> getByName( String name){
        // A null or whitespace-only name returns empty here, so existsByName and the ignore-path
        // lookup never query with such a name.
        if ( name == null || name.isBlank())
            return Optional.empty();
                
        return repo.findById(name);
    }
    
    
    @Transactional( readOnly = true)
    public boolean existsByName( String name){
        return getByName(name).isPresent();
    }
    
    
    @Transactional( readOnly = false)
    public void deleteByName( String name){
        repo.deleteById(name);
    }

    
    /**
     * Create a new collection or if it already exists, replace its data (Paths)
     * @param name
     * @param createdBy
     * @param paths
     * @return 
     */
    @Transactional( readOnly = false)
    public PathCollection createOrUpdate(String name, String createdBy, SortedSet<HostAndPath> paths) {
        // For an existing collection only the paths change: its stored creator is kept and
        // createdBy is ignored. The name is looked up twice, once by existsByName and once by
        // getByName. A null or blank name is never found, so a new collection is built with that
        // name. The method returns ret itself, not the value repo.save returns.
        ActionIgnorePaths aip = new ActionIgnorePaths(paths);
        
        PathCollection ret;
        if ( existsByName(name)){
            LOG.log(Level.INFO,"replacing path collection {0}", name);
            Optional<PathCollection> opt=getByName(name);
            ret=opt.get();
        } else {
            ret = new PathCollection(name, createdBy);
        }
        
        ret.setPaths(aip);
        repo.save(ret); 
        return ret;
    }
    
    /**
     * get the PathCollection for this IgnorePathName
     * @param name
     * @return 
     */
    @Transactional( readOnly = true)
    public Optional<PathCollection> getIgnorePathsCollectionFromIgnorePathName(String name) {
        Optional<PathCollection> opt = Optional.empty();
        // This empty-string check is narrower than the blank check in getByName, but a
        // whitespace-only name still yields empty because getByName rejects it.
        if ( name != null && !name.isEmpty()){
            opt=getByName(name);
        }
        return opt;
    }

    /**
     * Each collection yielded by getAllLists is wrapped in that order; this method has no
     * transaction annotation of its own.
     */
    public List<PathCollectionExport> getAllForExport() {
        List<PathCollectionExport> ret = new ArrayList<>();
        for ( PathCollection pc : getAllLists()){
            ret.add(new PathCollectionExport(pc));
        }
        
        return ret;
    }
    
    
}
