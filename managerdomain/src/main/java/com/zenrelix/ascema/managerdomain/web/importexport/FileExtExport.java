/*
 * Copies a FileExtension's extension set and display name into a serializable export value that
 * can also be rebuilt field by field through its setters.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import com.zenrelix.ascema.managerdomain.domain.FileExtension;

import java.io.Serializable;
import java.util.Set;

public class FileExtExport implements Serializable{
    /**
     * There is no serVersion field in this type, so changes to its form carry no version marker
     * the way the other export types do.
     */
    private static final long serialVersionUID = 1L;
    private Set<String> extensions;
    private String displayName;
    
    public FileExtExport(){}
    
    /**
     * A null argument throws NullPointerException at the first getter call.
     */
    public FileExtExport(FileExtension e){
        this.extensions = e.getExtensions();
        this.displayName = e.getDisplayname();
    }

    /**
     * @return the extensions
     */
    public Set<String> getExtensions() {
        return extensions;
    }

    /**
     * @param extensions the extensions to set
     */
    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
}
