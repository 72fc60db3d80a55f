/*
 * A PING message that names its sender by uuid and name. The constructor fixes the type, Jackson
 * rebuilds the message from the "uuid" and "name" properties, and both values are kept as given,
 * null included.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Message for ascertaining whether a secondary manager service is still
 * running
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class PingServerServerMessage extends BaseServerServerMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public PingServerServerMessage(@JsonProperty("uuid")String uuid, @JsonProperty("name")String name) {
        super(uuid, ServerServerMessageType.PING);
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    
}
