/*
 * Records one ignore value for a pattern name, under a generated id. Equality uses the pattern
 * name and the ignore value, while the hash uses only the pattern name. Equal objects still hash
 * alike, and several ignores for one name share a hash bucket.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Objects;

/**
 * Any change to the pattern names affects this
 * 
 */
@Entity
public class PatternIgnore {
    
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private final String patternName;
    private final String ignore;

    public PatternIgnore() {
        this.patternName = "";
        this.ignore = "";
    }
    
    public PatternIgnore(String patternName, String ignore) {
        this.patternName = patternName;
        this.ignore = ignore;
    }
    
    public String getPatternName() {
        return patternName;
    }

    public String getIgnore() {
        return ignore;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.patternName);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PatternIgnore other = (PatternIgnore) obj;
        if (!Objects.equals(this.patternName, other.patternName)) {
            return false;
        }
        return Objects.equals(this.ignore, other.ignore);
    }

    @Override
    public String toString() {
        return "PatternIgnore{" + "patternName=" + patternName + ", ignore=" + ignore + '}';
    }
          
}
