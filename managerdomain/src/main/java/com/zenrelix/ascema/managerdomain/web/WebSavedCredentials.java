/*
 * Flattens a stored cloud credential into a serializable web view: display name, device type as an
 * enum ordinal, creator, creation date as text, and an in-use flag supplied by the caller. When
 * the stored record holds credentials, their JSON form and secure-string list are copied;
 * otherwise empty values take their place.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;

import java.io.Serializable;
import java.util.Optional;

public class WebSavedCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final int devType;
    private final String jsonCredentials;
    private final String createdBy;
    private final String createdDate;
    private final String [] secureStrings;
    private final boolean inUse;

    public WebSavedCredentials (CloudCredentialStored s, boolean used) {
        this.displayName = s.getDisplayName ();
        // Stores the enum ordinal, so the number changes if the device type enum's constants are
        // reordered.
        this.devType = s.getDeviceType ().ordinal ();
        this.createdBy = s.getCreatedBy ();
        this.createdDate = s.getCreatedDate ().toString ();
        this.inUse = used;
        // An absent credential yields an empty JSON string and a zero-length array rather than
        // null.
        Optional<CloudCredentials> opt = s.getCredentials ();
        if (opt.isPresent ()) {
            CloudCredentials cc = opt.get ();
            this.jsonCredentials = cc.toJSON ();
            this.secureStrings = cc.toSecureStrings ().toArray (new String [0]);
        } else {
            this.jsonCredentials = "";
            this.secureStrings = new String [0];
        }
    }

    public String getDisplayName () {
        return displayName;
    }

    public int getDevType () {
        return devType;
    }

    public String getJsonCredentials () {
        return jsonCredentials;
    }

    public String getCreatedBy () {
        return createdBy;
    }

    public String getCreatedDate () {
        return createdDate;
    }

    /**
     * Returns the internal array itself, so element changes made by a caller are seen by this
     * object.
     */
    public String [] getSecureStrings () {
        return secureStrings;
    }

    public boolean isInUse () {
        return inUse;
    }
}
