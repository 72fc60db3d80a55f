/*
 * Builds a server-to-server message that requests all cloud objects, tagged GET_CLOUD_OBJECTS and
 * carrying the given uuid.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class")
public class RequestAllCloudItemsServerServerMessage extends BaseServerServerMessage implements Serializable  {
    public RequestAllCloudItemsServerServerMessage(String uuid) {
        super(uuid, ServerServerMessageType.GET_CLOUD_OBJECTS);
    }

    
}
