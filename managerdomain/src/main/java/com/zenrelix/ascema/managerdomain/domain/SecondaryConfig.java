/*
 * JPA entity keyed by a uuid that holds a name and a LicenseAllocation. The uuid is final and set
 * only by a constructor, while name and allocation can be replaced through setters. The no-arg
 * constructor gives empty strings and a fresh LicenseAllocation, so none of the fields start null.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class SecondaryConfig implements Serializable {

    private static final long serialVersionUID = 42L;    

    @Id
    private final String uuid;
    private String name;    
    private LicenseAllocation allocation;
    
    public SecondaryConfig() {
        this.uuid = "";
        this.name = "";
        this.allocation = new LicenseAllocation();
    }
    
    public SecondaryConfig(String uuid, String name, LicenseAllocation alloc) {
        this.uuid = uuid;
        this.name = name;
        this.allocation = alloc;
    }

    public String getUuid() {
        return uuid;
    }

    public LicenseAllocation getAllocation() {
        return allocation;
    }

    public void setAllocation(LicenseAllocation allocation) {
        this.allocation = allocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
