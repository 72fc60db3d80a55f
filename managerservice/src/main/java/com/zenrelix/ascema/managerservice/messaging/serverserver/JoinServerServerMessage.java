/*
 * Carries a secondary's join request, its SecondaryConfig and the device registrations it reports,
 * under type SLAVE_JOIN. The message uuid is taken from config.getUuid(), so the config must be
 * non-null at construction, whether built directly or by Jackson from the "config" and "devs"
 * properties. The device list is kept as given.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;

import java.io.Serializable;
import java.util.List;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class JoinServerServerMessage extends BaseServerServerMessage implements Serializable{
    private static final long serialVersionUID = 1L;
    private final SecondaryConfig config;
    private final List<DeviceRegistration> devs;
    
    public JoinServerServerMessage(@JsonProperty("config")SecondaryConfig config, @JsonProperty("devs")List<DeviceRegistration> devs) {
        super(config.getUuid(), ServerServerMessageType.SLAVE_JOIN);
        this.config = config;
        this.devs = devs;
    }

    public SecondaryConfig getConfig() {
        return config;
    }

    public List<DeviceRegistration> getDevs() {
        return devs;
    }
    
}
