/*
 * Holds the live state of one connected secondary: a fixed uuid, a name that can change, the time
 * it was last heard from and the device ids currently active on it. Callers refresh that time with
 * seen(). isExpired() turns true once 120 seconds pass without a refresh, and it logs the name
 * every time it reports expiry.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a slave/secondary agent service that is connected to master
 */
public class ActiveSlave {
    
    private static final Logger LOG = Logger.getLogger(ActiveSlave.class.getName());
    
    private final String uuid;
    private String name;
    private LocalDateTime lastSeen;
    /**
     * For example, a secondary last seen at 10:00:00 counts as expired only after 10:02:00,
     * because the check uses a strict isBefore.
     */
    private final static int EXPIRE_AFTER_SECONDS = 120;
    /**
     * Because this is a set, adding a device id twice keeps one entry, and removing an absent id
     * changes nothing.
     */
    private final Set<String> activeDeviceIds;

    public ActiveSlave(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        activeDeviceIds = new HashSet<>();
        // The expiry clock starts at construction, so a new entry stays live for 120 seconds even
        // before its first seen().
        lastSeen = LocalDateTime.now();
    }
    
    public void setName(final String name){
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
    
    public void seen(){
        lastSeen = LocalDateTime.now();
    }
    
    public void addDeviceId(final String id){
        activeDeviceIds.add(id);
    }
    
    public void removeDeviceId(final String id){
        activeDeviceIds.remove(id);
    }
    
    public boolean hasId(final String id){
        return activeDeviceIds.contains(id);
    }
    
    public boolean isExpired(){
        // Adds 120 seconds to lastSeen and compares the result with now, so exactly 120 seconds of
        // silence is not yet expired.
        boolean ret = lastSeen.plus(EXPIRE_AFTER_SECONDS, ChronoUnit.SECONDS).isBefore(LocalDateTime.now());
        if(ret){
            LOG.log(Level.INFO, "secondary connection {0} is expired", name);
        }
        return ret;
    }
}
