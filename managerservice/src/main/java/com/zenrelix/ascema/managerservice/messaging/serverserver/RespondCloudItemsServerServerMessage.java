/*
 * Carries a secondary's exported cloud cache back to the primary as a RESPOND_CLOUD_OBJECTS
 * server-to-server message. The Jackson annotation writes a minimal class name into an "@class"
 * property so the concrete subtype can be restored when read.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.managerservice.persist.cloudcache.CloudCacheExportForPrimary;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class RespondCloudItemsServerServerMessage extends BaseServerServerMessage implements Serializable {
    
    private final CloudCacheExportForPrimary ex;

    public RespondCloudItemsServerServerMessage(String uuid, CloudCacheExportForPrimary ex) {
        super(uuid, ServerServerMessageType.RESPOND_CLOUD_OBJECTS);
        this.ex = ex;
    }

    public CloudCacheExportForPrimary getEx() {
        return ex;
    }
    
}
