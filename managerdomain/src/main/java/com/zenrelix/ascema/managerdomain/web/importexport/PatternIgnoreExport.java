/*
 * Pairs a pattern's display name with its list of ignore entries as a serializable export value,
 * readable only through getters.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import java.io.Serializable;
import java.util.List;

public class PatternIgnoreExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private String displayName;
    private List<String> ignores;
    private String serVersion;
    
    /**
     * Leaves all three fields null; serVersion is set to "1" only by the two-argument constructor,
     * which also stores the caller's list as passed.
     */
    public PatternIgnoreExport() {}
    
    public PatternIgnoreExport(String patternName, List<String> ignores) {
        this.displayName = patternName;
        this.ignores = ignores;
        this.serVersion = "1";
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the ignores
     */
    public List<String> getIgnores() {
        return ignores;
    }

    /**
     * @return the serVersion
     */
    public String getSerVersion() {
        return serVersion;
    }
    
}
