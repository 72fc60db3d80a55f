/*
 * Serializable pattern display name, word set and default flag with getters only; the no-arg
 * constructor leaves name and words null and the flag false.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.Set;

public class WebContextWords implements Serializable {
    
    private static final long serialVersionUID = 1;

    private String patternDisplayName;
    private Set<String> words;
    private boolean isDefault;

    public WebContextWords() {
    }

    public WebContextWords(String patternDisplayName, Set<String> words, boolean isDefault) {
        this.patternDisplayName = patternDisplayName;
        // Keeps the caller's set object itself, so changes made to it afterwards show through
        // getWords.
        this.words = words;
        this.isDefault = isDefault;
    }
    
    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public Set<String> getWords() {
        return words;
    }

    public boolean isIsDefault() {
        return isDefault;
    }
}
