/*
 * Maps an email address to a uuid that serves as the key. The entity is marked Immutable, so
 * Hibernate does not write changes to an existing row.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

@Immutable
@Entity
public class O365UserMapping implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
    @Id
    private String uuid; // must be unique to a user.
    
    private String email;

    public O365UserMapping(String email, String uuid) {
        this.email = email;
        this.uuid = uuid;
    }

    public O365UserMapping(String email) {
        this.email = email;
        // Generates a random UUID string as the key when the caller supplies none.
        this.uuid = UUID.randomUUID().toString();
    }
    
    public O365UserMapping() {
    }

    public String getEmail() {
        return email;
    }

    public String getUuid() {
        return uuid;
    }
    
}
