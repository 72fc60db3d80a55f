/*
 * Sent by the master to tell a secondary that the limit on secondaries has been reached, carrying
 * that maximum. The constructor always sets the uuid to "master" and the type to
 * LICENCE_LIMIT_REACHED, so maxSecondaryAgents is the only property it reads.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class LicenceLimitReachedServerServerMesage extends BaseServerServerMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private int maxSecondaryAgents;

    public LicenceLimitReachedServerServerMesage(@JsonProperty("maxSecondaryAgents") int maxSecondaryAgents) {
        super("master", ServerServerMessageType.LICENCE_LIMIT_REACHED); 
        this.maxSecondaryAgents = maxSecondaryAgents;
    }

    public int getMaxSecondaryAgents() {
        return maxSecondaryAgents;
    }
    
    
}
