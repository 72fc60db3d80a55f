/*
 * Immutable serializable view of a PathCollection: display name, creator, last-updated time as
 * text, the paths converted to HostAndPath, and an inUse flag supplied by the caller. Ordering
 * uses the display name alone, while equals and hashCode use all five fields.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.SavedPath;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class WebPathCollection implements Serializable, Comparable<WebPathCollection> {
    
    private static final long serialVersionUID = 1;

    private final String displayName;
    private final String createdBy;
    private final String lastUpdated;
    /**
     * A TreeSet without a comparator, so paths iterate in HostAndPath's natural order, entries
     * equal by that order collapse, and elements must be mutually comparable.
     */
    private final Set<HostAndPath> paths = new TreeSet<>();
    private final boolean inUse;

    public WebPathCollection() {        
        this.displayName = "";
        this.createdBy = "";
        // Unlike the string fields, lastUpdated is null in a default instance; equals and hashCode
        // handle that through Objects.
        this.lastUpdated = null;
        this.inUse = false;
    }
    
    
    public WebPathCollection(PathCollection pc, boolean inUse) {        
        this.displayName = pc.getDisplayName();
        this.createdBy = pc.getCreatedBy();
        // pc.getLastUpdated() must be non-null, since toString is called on it.
        this.lastUpdated = pc.getLastUpdated().toString();
        for (SavedPath p : pc.getPaths()) {
            paths.add(p.toHostAndPath());
        }
        this.inUse = inUse;
    }    
    
    public String getDisplayName() {
        return displayName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public Set<HostAndPath> getPaths() {
        return paths;
    }

    public boolean isInUse() {
        return inUse;
    }

    @Override
    public int compareTo(WebPathCollection o) {        
        // Two collections with the same name compare as 0 even when other fields differ and equals
        // returns false, so a sorted set or map of these keeps only one of them.
        return this.displayName.compareTo(o.displayName);
    }

    @Override
    public int hashCode() {
        // For a default instance the empty strings and empty set hash to 0 and inUse adds 0, so 7
        // becomes 259, 9583, 354571, 13119127 and finally 485407699.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.displayName);
        hash = 37 * hash + Objects.hashCode(this.createdBy);
        hash = 37 * hash + Objects.hashCode(this.lastUpdated);
        hash = 37 * hash + Objects.hashCode(this.paths);
        hash = 37 * hash + (this.inUse ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WebPathCollection other = (WebPathCollection) obj;
        if (this.inUse != other.inUse) {
            return false;
        }
        if (!Objects.equals(this.displayName, other.displayName)) {
            return false;
        }
        if (!Objects.equals(this.createdBy, other.createdBy)) {
            return false;
        }
        if (!Objects.equals(this.lastUpdated, other.lastUpdated)) {
            return false;
        }
        return Objects.equals(this.paths, other.paths);
    }

    
}
