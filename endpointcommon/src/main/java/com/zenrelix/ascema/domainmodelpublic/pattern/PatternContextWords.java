package com.zenrelix.ascema.domainmodelpublic.pattern;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The context words a user set for a pattern: words whose presence near a match raises its
 * confidence. Empty means the pattern's default context words apply.
 */
public class PatternContextWords implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> words = new HashSet<>();

    public PatternContextWords() {
    }

    public static PatternContextWords empty() {
        return new PatternContextWords();
    }

    public static PatternContextWords fromWords(Set<String> words) {
        PatternContextWords ret = new PatternContextWords();
        // Copies the set, so later changes to the caller's set do not reach this object. A null
        // set throws here.
        ret.words = new HashSet<>(words);
        return ret;
    }

    public Set<String> getWords() {
        return words;
    }

    public void setWords(Set<String> words) {
        this.words = words;
    }

    public boolean isEmpty() {
        return words == null || words.isEmpty();
    }

    /**
     * Compared by words, as pattern configurations holding them are kept in sets.
     */
    @Override
    public int hashCode() {
        // An empty set also hashes to 0, so null and empty words give the same hash, just as
        // equals treats them alike.
        return words == null ? 0 : words.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so a subclass instance is never equal to this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PatternContextWords other = (PatternContextWords) obj;
        // Null and empty sets compare equal, in line with isEmpty.
        return getWordsOrEmpty().equals(other.getWordsOrEmpty());
    }

    private Set<String> getWordsOrEmpty() {
        return words == null ? Set.of() : words;
    }
}
