/*
 * Sent from the master so that a secondary uses the master's licence allocations, carried as one
 * LicenseAllocation. The constructor always sets the uuid to "master" and the type to
 * USE_MASTER_LICENSE, so Jackson needs only the "allocations" property to rebuild the message.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.managerdomain.domain.LicenseAllocation;

import java.io.Serializable;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class UseMasterLicenseServerServerMessage extends BaseServerServerMessage implements Serializable{
    private static final long serialVersionUID = 1L;
    private final LicenseAllocation allocations;

    public UseMasterLicenseServerServerMessage(@JsonProperty("allocations")LicenseAllocation allocations) {
        super("master", ServerServerMessageType.USE_MASTER_LICENSE);
        this.allocations = allocations;
    }

    public LicenseAllocation getAllocations() {
        return allocations;
    }
    
}
