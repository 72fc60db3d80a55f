/*
 * Captures a PathCollection's name, creator, last-update time as text and saved paths in a
 * serializable export value that exposes only getters.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.SavedPath;

import java.io.Serializable;
import java.util.Set;

public class PathCollectionExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private final  String displayName;
    private final  String createdBy;
    private final  String lastUpdated;
    private final Set<SavedPath> paths;
    private String serVersion; //version of this class for forward/backward compatibility
    /**
     * Final fields need values in every constructor, so this gives empty strings, a null time and
     * null paths and leaves serVersion null; callers of getPaths must handle null from such an
     * instance.
     */
    public PathCollectionExport(){
        this.displayName = "";
        this.createdBy = "";
        this.lastUpdated = null;
        this.paths = null;
    }
    
    public PathCollectionExport(PathCollection pc){
        this.displayName = pc.getDisplayName();
        this.createdBy = pc.getCreatedBy();
        // toString turns the update time into text, so a null getLastUpdated result throws
        // NullPointerException before the export is built.
        this.lastUpdated = pc.getLastUpdated().toString();
        this.paths = pc.getPaths();
        this.serVersion = "1";
    }

    /**
     * @return the serialVersionUID
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the createdBy
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * @return the lastUpdated
     */
    public String getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return the paths
     */
    public Set<SavedPath> getPaths() {
        return paths;
    }

    /**
     * @return the serVersion
     */
    public String getSerVersion() {
        return serVersion;
    }
    
}
