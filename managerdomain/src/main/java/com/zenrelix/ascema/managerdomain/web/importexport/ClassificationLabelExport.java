package com.zenrelix.ascema.managerdomain.web.importexport;

import java.io.Serializable;
import java.util.Set;

/**
 * Carries one classification label's display name and word set for export; the no-argument
 * constructor leaves every field null, so readers must accept a null serVersion.
 */
public class ClassificationLabelExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private String displayName;
    private Set<String> words;
    private String serVersion; //version of this class for forward/backward compatibility
    
    public ClassificationLabelExport() {}
    
    /**
     * Stamps serVersion "1"; the word set is stored as passed, not copied, so later changes to it
     * show here.
     */
    public ClassificationLabelExport(String patternDisplayName, Set<String> words){
        this.displayName = patternDisplayName;
        this.words = words;
        this.serVersion = "1";
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the words
     */
    public Set<String> getWords() {
        return words;
    }

    /**
     * @return the serVersion
     */
    public String getSerVersion() {
        return serVersion;
    }
    
}
