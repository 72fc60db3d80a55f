package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The words a user sets for a pattern, sent as JSON in a request parameter; used for both its
 * context words and its classification labels.
 */
public class SetContextWordsRequest implements Serializable {

    /**
     * getWords returns the set itself, not a copy. An empty set means the pattern keeps no words
     * at all.
     */
    private static final long serialVersionUID = 1L;

    private String patternDisplayName;
    /**
     * The full new set; it replaces the words stored before.
     */
    private Set<String> words = new HashSet<>();

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public Set<String> getWords() {
        return words;
    }
}
