/*
 * JPA entity that stores one word saved against a pattern name as a classification label, under a
 * database-generated id. Each word is its own row, so a pattern with three labels has three rows.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class SavedClassificationLabels  implements Serializable {
    private static final long serialVersionUID = 42L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String patternName;
    private String word;
    
    public SavedClassificationLabels() {
    }

    public SavedClassificationLabels(String patternName, String word) {
        this.patternName = patternName;
        this.word = word;
    }

    public String getPatternName() {
        return patternName;
    }

    public String getWord() {
        return word;
    }

}
