package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.List;

/**
 * The ignored list of file path previews for a certain pattern - meant for display on webapp
 *
 */
public class PatternIgnoreList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String patternDisplayName; // Pattern Name displayed on webapp
    private final List<String> ignores; // the list of filepath previews

    /**
     * The no-argument form leaves ignores null, so callers must handle a null list as well as an
     * empty one.
     */
    public PatternIgnoreList() {
        this.patternDisplayName = "";
        this.ignores = null;
    }
    
    public PatternIgnoreList(String patternDisplayName, List<String> ignores) {
        this.patternDisplayName = patternDisplayName;
        // The list is stored by reference, not copied.
        this.ignores = ignores;
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public List<String> getIgnores() {
        return ignores;
    }
}
