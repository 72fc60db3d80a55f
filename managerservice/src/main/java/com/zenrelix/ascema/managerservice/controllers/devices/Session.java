/*
 * Tracks a device session's type, enabled flag and last-seen time. A session starts disabled and
 * stamped with the current time. It counts as expired once 120 seconds pass without seen or
 * setEnabled being called.
 */
package com.zenrelix.ascema.managerservice.controllers.devices;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Track a device session and when it was last seen.
 * 
 * We can enable and disable sessions
 * 
 */
public class Session {

    private static final int EXPIRE_AFTER_SECONDS = 120;

    private DeviceType type;
    
    private LocalDateTime lastSeen;
    private boolean enabled;
    
    
    public Session(DeviceType type) {
        this.type = type;
        this.lastSeen = LocalDateTime.now();
        this.enabled=false;
    }

    public boolean isEnabled() {
        
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
        
        // Enabling or disabling also counts as activity and resets the expiry clock.
        seen();
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public LocalDateTime getLastSeen() {
        return lastSeen;
    }

    public void seen() {
        this.lastSeen = LocalDateTime.now();
    }
    
     public boolean isExpired() {
        return lastSeen.plus(EXPIRE_AFTER_SECONDS, ChronoUnit.SECONDS).isBefore(LocalDateTime.now());
    }
     
     public long expiredBy(){
         // Seconds since the session expired. This is negative before expiry: for example, last
         // seen 30 seconds ago gives -90.
         return ChronoUnit.SECONDS.between(lastSeen.plus(EXPIRE_AFTER_SECONDS, ChronoUnit.SECONDS), LocalDateTime.now());
     }
    
   

}
