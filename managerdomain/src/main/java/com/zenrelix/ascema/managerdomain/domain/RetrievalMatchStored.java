/*
 * JPA entity for a stored retrieval match; it adds no fields and is built from an
 * IPatternMatchResult through the BaseMatchStored constructor.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;

import jakarta.persistence.Entity;

@Entity
public class RetrievalMatchStored extends BaseMatchStored {
    private static final long serialVersionUID = 42L;

    public RetrievalMatchStored() {
    }

    public RetrievalMatchStored(IPatternMatchResult pm) {
        super(pm);
    }

}
