/*
 * Carries one device session change from a secondary: the reason, the device's registration, the
 * secondary's name and an optional user, under type SESSION_CHANGE. Every field is set once in the
 * constructor, which Jackson also uses when reading.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;

import java.io.Serializable;

/**
 * Informs about a device session having changed state (added, removed, updated)
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.MINIMAL_CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "@class")
public class SessionChangeServerServerMessage extends BaseServerServerMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final SessionChangeEvent.Reason reason;
    
    private final DeviceRegistration deviceReg;
    private final String slaveName;
    //optional
    private final String user;

    public SessionChangeServerServerMessage(@JsonProperty("uuid")String uuid, 
                                            @JsonProperty("slavename")String slavename, 
                                            @JsonProperty("reason")SessionChangeEvent.Reason reason,
                                            @JsonProperty("deviceReg")DeviceRegistration deviceReg, 
                                            @JsonProperty("user")String user) {
        
        super(uuid, ServerServerMessageType.SESSION_CHANGE);
        
        this.reason = reason;
        // A new DeviceRegistration is built from the argument, so the message holds its own
        // instance rather than the caller's reference.
        this.deviceReg = new DeviceRegistration(deviceReg); 
        this.slaveName = slavename;
        this.user = user;
    }

    public String getSlaveName() {
        return slaveName;
    }
    
    public SessionChangeEvent.Reason getReason() {
        return reason;
    }

    public DeviceRegistration getDeviceReg() {
        // Returns the instance built in the constructor, not the one that was passed in.
        return deviceReg;
    }

    public String getUser() {
        return user;
    }
}
