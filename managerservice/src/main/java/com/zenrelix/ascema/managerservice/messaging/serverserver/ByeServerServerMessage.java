/*
 * Sent with a sender uuid and a flag saying whether the departure is permanent. The constructor
 * fixes the type to SLAVE_BYE, so the type comes from the class, not the payload, and Jackson
 * rebuilds the message from the "uuid" and "forever" properties.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Message used to indicate when a secondary agent permanently or temporarily
 * goes away
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class ByeServerServerMessage extends BaseServerServerMessage implements Serializable{
    private static final long serialVersionUID = 1L;
    private final boolean forever;

    public ByeServerServerMessage(@JsonProperty("uuid")String uuid, @JsonProperty("forever")boolean forever) {
        super(uuid, ServerServerMessageType.SLAVE_BYE);
        this.forever = forever;
    }

    public boolean isForever() {
        return forever;
    }
    
}
