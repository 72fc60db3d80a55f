/*
 * Holds the paid entitlement as counts per connector kind plus one master expiry date. It is
 * embedded into an owning entity's table rather than stored on its own. The values are set only
 * through the constructors; there are no setters.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Date;

/**
 * What the customer has paid for. Note that this is just what they've paid
 * for. They might have more or less endpoints assigned/online. This is just
 * an entitlement thing.
 */
@Embeddable
public class LicenseAllocation implements Serializable {
    private static final long serialVersionUID = 1L;
            
    /**
     * Every count defaults to 0 and the expiry to null, which is what the no-arg and date-only
     * constructors leave in place.
     */
    private int numEndpoints = 0;
    private int numFileservers = 0;
    private int numAlfresco = 0;
    private int numGoogle = 0;
    private int numO365 = 0;
    private int numAtlassian = 0;
    
    private Date masterLicenseExpires = null;
    
    public LicenseAllocation() {
    }    

    public LicenseAllocation( Date expires) {
        this.masterLicenseExpires = expires;
    }
    
    /**
     * The arguments run endpoints, fileservers, Alfresco, O365, Atlassian, Google, which differs
     * from the field order, so callers must pass the last three in exactly this order.
     */
    public LicenseAllocation(int numEndpoints, int numFileservers, int numAlfresco, int numO365, int numAtlassian, int numGoogle, Date expires) {
        this.numAlfresco = numAlfresco;
        this.numEndpoints = numEndpoints;
        this.numFileservers = numFileservers;
        this.numO365 = numO365;
        this.numGoogle = numGoogle;
        this.numAtlassian = numAtlassian;
        this.masterLicenseExpires = expires;
    }

    public int getNumO365() {
        return numO365;
    }

    public int getNumGoogle() {
        return numGoogle;
    }
    
    public int getNumEndpoints() {
        return numEndpoints;
    }

    public int getNumFileservers() {
        return numFileservers;
    }

    public int getNumAlfresco() {
        return numAlfresco;
    }
    
    public int getNumAtlassian() {
        return numAtlassian;
    }

    public Date getMasterLicenseExpires() {
        return masterLicenseExpires;
    }
        
}
