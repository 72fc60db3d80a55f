/*
 * Holds a set of label words that can be serialised. fromWords copies the given set, whereas
 * getWords and setWords pass the live set without copying.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The classification labels (such as "GDPR" or "PCI") given to a pattern's matches.
 */
public class ClassificationLabels implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> words = new HashSet<>();

    public ClassificationLabels() {
    }

    public static ClassificationLabels empty() {
        return new ClassificationLabels();
    }

    public static ClassificationLabels fromWords(Set<String> words) {
        ClassificationLabels ret = new ClassificationLabels();
        ret.words = new HashSet<>(words);
        return ret;
    }

    public Set<String> getWords() {
        return words;
    }

    public void setWords(Set<String> words) {
        this.words = words;
    }

    /**
     * A null set, which setWords accepts, counts as empty, as does a new instance.
     */
    public boolean isEmpty() {
        return words == null || words.isEmpty();
    }
}
