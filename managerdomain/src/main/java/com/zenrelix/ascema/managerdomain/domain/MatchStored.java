/*
 * Persists a pattern match result through BaseMatchStored and adds a version column. Hibernate
 * checks and bumps the version on each update and rejects a write made from a stale copy.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;

import jakarta.persistence.Entity;

import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import jakarta.persistence.Version;

@Entity
@OptimisticLocking(type = OptimisticLockType.VERSION)
public class MatchStored extends BaseMatchStored {
    
    private static final long serialVersionUID = 42L;
    
    @Version        
    private int version;
    
    public MatchStored(IPatternMatchResult pm) {
        super(pm);
    }
    
    public MatchStored() {
    }

    public int getVersion() {
        return version;
    }
    
}
