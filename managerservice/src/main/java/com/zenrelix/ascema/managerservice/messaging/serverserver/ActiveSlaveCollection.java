/*
 * Tracks connected secondaries in memory, keyed by uuid, while device registrations are saved to
 * and read from the EndpointStore by manager name. A secondary must be added with slaveJoin before
 * putDevicesByUUID or updateDevice can record its active device ids. For an unknown uuid,
 * putDevicesByUUID saves nothing, while updateDevice still saves. seenSlave keeps a secondary
 * alive, and removeExpiredSlaveSessions drops any silent for 120 seconds along with their device
 * ids. Whether a device is connected is answered from these in-memory sets, not from the store.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerpersistence.EndpointStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * functions much like an EndpointStore but for managing just sessions
 */
public class ActiveSlaveCollection {
    private final EndpointStore endpointStore;
    /**
     * The key always equals the value's getUuid(), because slaveJoin uses the same argument for
     * both.
     */
    private final ConcurrentHashMap<String, ActiveSlave> activeSlaves;
    
    public ActiveSlaveCollection(EndpointStore store){
        endpointStore = store;
        activeSlaves = new ConcurrentHashMap<>();
    }
    
    /**
     * Scans linearly and returns the first secondary with exactly that name in map iteration
     * order, so if two secondaries share a name, which one is returned is not fixed.
     */
    Optional<ActiveSlave> getByName(String name){
        for(ActiveSlave as : activeSlaves.values()){
            if(as.getName().equals(name)){
                return Optional.of(as);
            }
        }
        return Optional.empty();
    }
    
    Optional<ActiveSlave> getByUUID(String uuuid){
        if(activeSlaves.containsKey(uuuid)){
            return Optional.of(activeSlaves.get(uuuid));
        }
        return Optional.empty();
    }
    
    /**
     * Reads from the store, so the list can include registrations saved under this name while no
     * secondary with it is active.
     */
    List<DeviceRegistration> getAllDevicesForName(final String slaveName){
        return endpointStore.getAllWithManagerName(slaveName);
    }
    
    /**
     * An unknown uuid gives a new empty list; a known one resolves the current name and queries
     * the store by it.
     */
    List<DeviceRegistration> getDevicesByUUID(final String uuid){
        ActiveSlave as = activeSlaves.get(uuid);
        if(as != null){
            return getAllDevicesForName(as.getName());
        }
        
        return new ArrayList<>();
    }
    
    /**
     * Every registration is saved, but only connected ones are added to the secondary's set and
     * announced with an UPDATED SessionChangeEvent.
     */
    void putDevicesByUUID(final String uuid, final Set<DeviceRegistration> devices){
        Optional<ActiveSlave> as = getByUUID(uuid);
        
        if(as.isPresent()){
            for(DeviceRegistration dr : devices){
                endpointStore.save(dr);
                
                if(dr.isConnected()){
                    as.get().addDeviceId(dr.getDeviceId());
                    MessageBus.getBus().post(new SessionChangeEvent(dr.getDeviceId(), SessionChangeEvent.Reason.UPDATED));
                }
            }
        }
    }
    
    void slaveJoin(final String uuid, final String slaveName){
        // Replaces any entry under the same uuid with a fresh one, which clears its device ids and
        // restarts its expiry clock.
        activeSlaves.put(uuid, new ActiveSlave(uuid, slaveName));
    }
    
    void slaveLeave(final String uuid){
        activeSlaves.entrySet().removeIf(e -> e.getValue().getUuid().equals(uuid));
    }
    
    Iterable<String> getAllSlaveNames(){
        // Builds a new list on each call, so a name shared by two secondaries appears twice.
        List<String> ret = new ArrayList<>();
        
        for(ActiveSlave as : activeSlaves.values()){
            ret.add(as.getName());
        }
        
        return ret;
    }
    
    Iterable<String> getAllSlaveUUIDs(){
        // Returns a copy of the keys, so later joins and leaves do not change what the caller
        // iterates.
        return new HashSet<>(activeSlaves.keySet());
    }
    
    void removeExpiredSlaveSessions(){
        // Each expired entry is logged once through isExpired as it is removed.
        activeSlaves.entrySet().removeIf(e -> e.getValue().isExpired());
    }
    
    void seenSlave(final String uuid){
        // An unknown uuid is ignored, so this never creates an entry.
        ActiveSlave as = activeSlaves.get(uuid);
        if(as != null){
            as.seen();
        }
    }
    
    boolean isConnected(final DeviceRegistration d){
        // Resolves the secondary by the registration's manager name rather than its uuid, and
        // returns false when no secondary has that name or its set lacks the device id.
        Optional<ActiveSlave> as = getByName(d.getManagerName());
        
        if(as.isPresent()){
            return as.get().hasId(d.getDeviceId());
        }
        
        return false;
    }
    
    public Optional<String> getSlaveUUIDforDevice(final String deviceId){
        // Returns the first uuid, in key iteration order, whose secondary lists the device id.
        for(String uuid : activeSlaves.keySet()){
            ActiveSlave as = activeSlaves.get(uuid);
            if(as.hasId(deviceId)){
                return Optional.of(uuid);
            }
        }
        
        return Optional.empty();
    }
    
    // glue between persistence and the active slave's session state
    void updateDevice(final String slaveName, final DeviceRegistration deviceReg, final SessionChangeEvent.Reason reason){
        // The manager name is overwritten with slaveName before saving, so the stored registration
        // follows the reporting secondary.
        deviceReg.setManagerName(slaveName);
        endpointStore.save(deviceReg);
        // The in-memory entry is found by the registration's manager uuid, which need not match
        // the secondary named by slaveName.
        Optional<ActiveSlave> as = getByUUID(deviceReg.getManagerUUID());

        // ADDED and ALLOW add the id only when the registration is connected. REMOVED deletes the
        // registration just saved and drops the id. NOT_CONNECTED and DENY keep the registration
        // but drop the id. Any other reason, such as UPDATED, only saves.
        switch(reason){
            case ADDED:
            case ALLOW:{
                if(as.isPresent() && deviceReg.isConnected()){
                    as.get().addDeviceId(deviceReg.getDeviceId());
                }
                
            }
            break;
            case REMOVED:{
                endpointStore.delete(deviceReg);
                if(as.isPresent()){
                    as.get().removeDeviceId(deviceReg.getDeviceId());
                }
            }
            break;
            case NOT_CONNECTED:
            case DENY:{
                if(as.isPresent()){
                    as.get().removeDeviceId(deviceReg.getDeviceId());
                }
            }
            break;
        }
    }

    int getSize() {
        return activeSlaves.size();
    }
}
