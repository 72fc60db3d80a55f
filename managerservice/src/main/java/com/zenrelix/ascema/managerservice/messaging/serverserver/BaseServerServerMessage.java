/*
 * Common base of the server-to-server messages here, carrying the sender uuid and the message
 * type. Jackson records the concrete class in an "@class" property as a minimal class name and
 * builds instances through the annotated constructor, which lets the fields stay final.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base class for ServerServerMessage
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class BaseServerServerMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String uuid;
    private final ServerServerMessageType type;

    public BaseServerServerMessage(@JsonProperty("uuid")String uuid, @JsonProperty("type")ServerServerMessageType type) {
        this.uuid = uuid;
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public ServerServerMessageType getType() {
        return type;
    }
    
}
