package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Sent from master to inform the secondary of it's desired name having been
 * taken and that someone try again with a different one
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class NameTakenServerServerMessage  extends BaseServerServerMessage implements Serializable{
    private static final long serialVersionUID = 1L;
    private String name;

    public NameTakenServerServerMessage(@JsonProperty("name")String name) {
        // Fixed "master" uuid; name is the rejected name the secondary had asked for.
        super("master", ServerServerMessageType.NAME_TAKEN);
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    
}
