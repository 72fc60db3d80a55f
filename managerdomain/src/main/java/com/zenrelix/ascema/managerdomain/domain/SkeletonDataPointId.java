/*
 * Composite key for a point row, pairing result id with match id. Its field names and types match
 * the entity's two @Id fields, and two keys are equal only when both ids match.
 */
package com.zenrelix.ascema.managerdomain.domain;

import java.io.Serializable;

public class SkeletonDataPointId implements Serializable{
    
    private static final long serialVersionUID = 1L;
    private long resultId;
    private long matchId;

    public SkeletonDataPointId() {
    }
    public SkeletonDataPointId( long resultId, long matchId) {
        this.resultId = resultId;
        this.matchId = matchId;
    }

    public long getResultId() {
        return resultId;
    }

    public long getMatchId() {
        return matchId;
    }

    @Override
    public int hashCode() {
        // Folds each long's upper and lower 32 bits together with XOR, as Long.hashCode does, then
        // combines the two in order with multiplier 31, so swapping the ids usually changes the
        // hash.
        int hash =3;
        hash = 31*hash + (int) (resultId ^ (resultId >>> 32));
        hash = 31*hash + (int) (matchId ^ (matchId >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if (obj  == null) return false;
        if (getClass() != obj.getClass()) return false;

        final SkeletonDataPointId other = (SkeletonDataPointId) obj ;
        if (this.resultId != other.resultId) return false;
        if (this.matchId != other.matchId) return false;
        
        return true;
    }

}
