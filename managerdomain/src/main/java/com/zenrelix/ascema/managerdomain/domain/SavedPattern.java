/*
 * Immutable JPA entity keyed by saved name that holds a serialized pattern as a byte blob, its
 * special pattern type and a serialization version string. @Immutable tells Hibernate to ignore
 * changes to loaded instances, so rows are only inserted or removed.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;

@Immutable
@Entity
public class SavedPattern  implements Serializable {
    private static final long serialVersionUID = 42L;

    @Id
    private String savedName;
    SpecialPatternType type;

    /**
     * The blob is fetched eagerly with the entity rather than on first access.
     */
    @Lob
    @Basic(fetch = FetchType.EAGER)
    private byte[] patternBlob;
    
    private String serVersion;
    
    public SavedPattern() {
    }

    public SavedPattern(String savedName, byte[] asBlob, SpecialPatternType type) {
        this.savedName = savedName;
        this.patternBlob = asBlob;
        this.type = type;
        // Every pattern created through this constructor records the same fixed serVersion value,
        // which getSerVersion returns.
        this.serVersion = "46";
    }

    public String getSavedName() {
        return savedName;
    }

    public SpecialPatternType getType() {
        return type;
    }
    
    public byte[] getPatternBlob() {
        return patternBlob;
    }

    public String getSerVersion() {
        return serVersion;
    }

}
