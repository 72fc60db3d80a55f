package com.zenrelix.ascema.managerdomain.web.importexport;

import java.io.Serializable;
import java.util.Set;

/**
 * Same shape as ClassificationLabelExport but for context words; the no-argument constructor
 * leaves displayName, words and serVersion null.
 */
public class ContextWordExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private String displayName;
    private Set<String> words;
    private String serVersion; //version of this class for forward/backward compatibility
    
    public ContextWordExport() {}
    
    /**
     * The set is kept by reference and serVersion is fixed at "1".
     */
    public ContextWordExport(String patternDisplayName, Set<String> words){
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
