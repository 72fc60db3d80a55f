/*
 * Serializable read-only carrier of a pattern display name, its set of words and a default flag;
 * the no-arg constructor leaves the name and words null and the flag false.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.Set;

public class WebClassificationLabels implements Serializable {
    
    private static final long serialVersionUID = 1;

    private String patternDisplayName;
    private Set<String> words;
    private boolean isDefault;

    public WebClassificationLabels() {
    }

    public WebClassificationLabels(String patternDisplayName, Set<String> words, boolean isDefault) {
        this.patternDisplayName = patternDisplayName;
        // The set is stored as passed, so later changes to the caller's set show through getWords.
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
