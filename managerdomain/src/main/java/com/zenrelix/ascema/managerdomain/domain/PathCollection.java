/*
 * Saves a named set of host and path pairs together with its creator and last-update instant, and
 * converts to and from ActionIgnorePaths. The pairs live as SavedPath values in the SavedPath
 * table, joined on collectionName and loaded eagerly.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;

import java.io.Serializable;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;

/**
 * Just a collection of paths. Possibly some hosts. 
 * 
 */
@Entity
public class PathCollection implements Serializable {
    private static final long serialVersionUID = 42L;
    
    @Id
    private final String displayName;
    private final String createdBy;
    
    private Instant lastUpdated;
    
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(
          name="SavedPath", joinColumns = @JoinColumn(name="collectionName"))
    private Set<SavedPath> paths = new TreeSet<>();
    
    public PathCollection() {
        this.displayName = "";
        this.createdBy = "";
        this.lastUpdated = null;
    }

    public PathCollection(String name, String createdBy) {
        this.displayName = name;
        this.createdBy = createdBy;
        this.lastUpdated = Instant.now();
    }
        
    /**
     * Replaces the stored paths with the given ones and updates the timestamp.
     */
    public void setPaths(ActionIgnorePaths in) {
        // Clears and refills the existing set rather than replacing it, so anyone holding the set
        // from getPaths sees the new contents.
        this.paths.clear();
        for(HostAndPath p: in.getPaths()) {
            this.paths.add(new SavedPath(p.host(), p.path()));
        }
        this.lastUpdated = Instant.now();
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<SavedPath> getPaths() {
        // Returns the live set, so changes made by callers alter what is saved.
        return paths;
    }

    /**
     * Unlike the ActionIgnorePaths overload, this swaps the set reference and leaves lastUpdated
     * unchanged.
     */
    public void setPaths(Set<SavedPath> paths) {
        this.paths = paths;
    }

    public String getCreatedBy() {
        return createdBy;
    }
    
    public Instant getLastUpdated() {
        return this.lastUpdated;
    }
    
    public ActionIgnorePaths toActionIgnorePaths() {
        ActionIgnorePaths ret = new ActionIgnorePaths();
        for(SavedPath p: this.getPaths()) {
            ret.add(p.toHostAndPath());
        }
        return ret;
    }
    
}
