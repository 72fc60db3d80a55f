/*
 * Sent by the master to tell a secondary whether to use the UI, with ServerUIDetails alongside.
 * The constructor always sets the uuid to "master" and the type to USE_UI, and Jackson rebuilds
 * the message from the "use" and "details" properties, with isUse exposing the flag.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

import java.io.Serializable;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class UseUIServerServerMessage extends BaseServerServerMessage implements Serializable{
    private static final long serialVersionUID = 1L;
    private final boolean use;
    private final ServerUIDetails details;

    public UseUIServerServerMessage(@JsonProperty("use")boolean use, @JsonProperty("details")ServerUIDetails details) {
        super("master", ServerServerMessageType.USE_UI);
        this.use = use;
        this.details = details;
    }

    public boolean isUse() {
        return use;
    }

    public ServerUIDetails getDetails() {
        return details;
    }
}
