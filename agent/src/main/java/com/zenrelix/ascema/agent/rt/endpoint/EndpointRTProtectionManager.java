/*
 * Turns search configurations into watched folders and routes file events from those folders to
 * the callbacks that asked for them. Subscribing resolves sync folder locations, special folders
 * and, if enabled, removable drives into paths added to a callback tree; whenever the tree reports
 * a root change, the watch folder collection gets the new root list with this object as its event
 * receiver. Drive connect and other drive events add or remove drive areas for every callback that
 * asked for external drives, and sync folder moves re-map one area. Subscription methods lock the
 * manager, while event dispatch relies on the tree's own lock.
 */
package com.zenrelix.ascema.agent.rt.endpoint;

import com.zenrelix.ascema.agent.filesystem.SpecialFolders;
import com.zenrelix.ascema.agent.filesystem.syncfolders.SyncFolderManager;
import com.zenrelix.ascema.core.events.SyncFolderConfigChangedEvent;
import com.zenrelix.ascema.core.watchfolder.IWatchFolderCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RTProtectAreaType;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.usbdrivedectector.USBDeviceDetectorManager;
import com.zenrelix.ascema.usbdrivedectector.USBStorageDevice;
import com.zenrelix.ascema.usbdrivedectector.events.DeviceEventType;
import com.zenrelix.ascema.usbdrivedectector.events.IUSBDriveListener;
import com.zenrelix.ascema.usbdrivedectector.events.USBStorageEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * utility for getting events from folders and dispatching to callbacks
 * based on filepath
 * 
 */
public class EndpointRTProtectionManager implements IUSBDriveListener, IWatchFolderCallback {
    private static final Logger LOG=Logger.getLogger(EndpointRTProtectionManager.class.getName());
    
    private final SyncFolderManager syncFolderManager;
  
    private final CallbackTree callbackTree;
    private final  WatchFolderCollection watchFolders; 
    private final USBDeviceDetectorManager usbManager;
    /**
     * Callbacks whose configuration protects external drives, kept so that drives connected later
     * can be watched for them.
     */
    private final Set<IFileEventCallback> usbCallbacks;

    
    
    
    public EndpointRTProtectionManager()    {
        LOG.info("Protection Manager Start");
        syncFolderManager=SyncFolderManager.getInstance();           

        watchFolders=new WatchFolderCollection();
        callbackTree=new CallbackTree();              
        usbManager = new USBDeviceDetectorManager();
        usbManager.addDriveListener(this);
        usbCallbacks=new HashSet<>();
       
           
        
     
        
    }
    
    public void stop()  {
        LOG.info("Protection Manager Stop");
        watchFolders.stopAll();
        usbManager.stop();
        syncFolderManager.stop();
    }
    
    
    public SyncFolderManager getSyncFolderManager() {
        return syncFolderManager;
    }
    

     /**
     * removes specified callback from searching
     * 
     */
    public synchronized void unsubscribe(IFileEventCallback callback) {
            
        // Removes the callback from every area at once; watched folders are refreshed only when a
        // root was dropped or replaced.
        boolean rootsChanged=callbackTree.removeFromTree(callback);
        if (rootsChanged)   {
            updateWatchFolders();
        }
        
        usbCallbacks.remove(callback);
   
    }
    
    

    /**
     * removes the callback for the changed sync folder if it is monitored
     * and adds it again for the sync folder's new locations
     *
     */
    public synchronized void resubscribeOnFolderChange(RTSearchConfiguration config, IFileEventCallback callback, SyncFolderConfigChangedEvent ev) {

        NamedArea na = NamedArea.fromSyncFolder(ev.getSyncFolder());
        boolean rootsChanged=false;
        for (SyncFolder sf : config.getEndpoint().getSyncFolders()) {
            // Acts only when the changed sync folder equals one in this configuration; the old
            // area entries go first, then each new location is added under the same area.
            if (sf.equals(ev.getSyncFolder())) { //need to match the whole config
                if (callbackTree.removeFromTree(callback, na))
                    rootsChanged=true;
                for (String path : ev.getNewFolders()) {
                    // Paths are made absolute to match those added by subscribe.
                    if (callbackTree.add(Paths.get(path).toAbsolutePath(), na, callback))
                        rootsChanged=true;
                }
            }
        }
        if (rootsChanged) {
            updateWatchFolders();
        }
        

    }
    
    /**
     * adds callback based on search configuration
     * 
     * 
     * @param config
     * @param callback
     */
    public synchronized void subscribe(RTSearchConfiguration config, IFileEventCallback callback) {
        
        boolean rootAdded=false;
        
        
        
        for (SyncFolder sf:config.getEndpoint().getSyncFolders()) {
            // A sync folder can resolve to several local locations, each added as its own entry
            // under the same area.
            List<String> folders= syncFolderManager.getSyncFolderLocations(sf);
            
            for (String f:folders)  {
                NamedArea area = NamedArea.fromSyncFolder(sf);
                boolean added=callbackTree.add(Paths.get(f).toAbsolutePath(), area,callback);
                if (added)
                    rootAdded=true;

            }
        }
        
        for (SpecialFolder s:config.getEndpoint().getSpecialFolders())   {
            List<Path> paths=getSpecialFolderPaths(s);
            for (Path path:paths)  {
                // A missing special folder is logged and skipped rather than watched.
                if (path==null || !Files.exists(path)) {
                    LOG.log(Level.INFO,"Ignoring special folder of type {0} - {1} does not exist",new Object[]{s.getType(),path});
                    continue;
                }
                NamedArea area= NamedArea.fromSpecialFolder(s);
                

                boolean added=callbackTree.add(path, area,callback);
                if (added)
                    rootAdded=true;
               
            }
        }
        
        // Roots are refreshed once for all the paths added above; drives added below refresh on
        // their own.
        if (rootAdded) {
            updateWatchFolders();
        }
         
        if (config.getEndpoint().isProtectExternalDrives())    {
            addCallbackForExternalDrives(callback);
            
        }
        
        
    }

    /**
     * Dispatch is not locked on the manager; the tree returns a fresh set, so callbacks run
     * outside its lock and a callback registered for several matching areas is called once per
     * area.
     */
    public void processDelete(Path path) {
        for (CallbackArea cr:callbackTree.getCallbacks(path))    {
            cr.getCallback().processDelete(path, cr.getArea());
        }
    }
    

    public void processModify(Path path, BasicFileAttributes basicFileAttributes) {
         // Modifications are dispatched through processNew, so callbacks handle them exactly like
         // new files.
         for (CallbackArea cr:callbackTree.getCallbacks(path))    {
            cr.getCallback().processNew(path, basicFileAttributes, cr.getArea());
        }
    }

    public void processNew(Path path, BasicFileAttributes basicFileAttributes) {
       for (CallbackArea cr:callbackTree.getCallbacks(path))    {
            cr.getCallback().processNew(path, basicFileAttributes, cr.getArea());
        }
    }

    @Override
    public synchronized void usbDriveEvent(USBStorageEvent event) {

        // Every event other than CONNECTED is treated as a removal, matched by the device name
        // used as the area.
        if (event.getEventType().equals(DeviceEventType.CONNECTED)) {
            for (IFileEventCallback cb : usbCallbacks) {
                addCallbackToExternalDrive(cb, event.getStorageDevice());
            }
        } else {
                for (IFileEventCallback cb : usbCallbacks) {
                NamedArea na = NamedArea.fromExternalDrive(event.getStorageDevice().getDeviceName());
                // Watch folders may be refreshed several times here, once for each callback whose
                // removal changed the roots.
                boolean rootsChanged = callbackTree.removeFromTree(cb, na);
                if (rootsChanged) {
                    updateWatchFolders();
                }
            }
        }

    }
    
    private void addCallbackForExternalDrives(IFileEventCallback cb)   {
         // The callback is recorded first so drives connected later are covered, then each
         // removable device present now is added.
         usbCallbacks.add(cb);
        List<USBStorageDevice> devices=USBDeviceDetectorManager.getRemovableDevices();
        for (USBStorageDevice dev:devices) {
            addCallbackToExternalDrive(cb,dev);
        }
    }
    
    private void addCallbackToExternalDrive(IFileEventCallback cb, USBStorageDevice dev)   {
         // Unreadable devices are skipped and are not tried again until another connect event for
         // them arrives.
         if (dev.canRead())   {
            Path path= dev.getRootDirectory().toPath();
            boolean rootAdded=callbackTree.add(path,NamedArea.fromExternalDrive(dev.getDeviceName()),cb);        
            if (rootAdded)  {
                 LOG.log(Level.INFO,"monitoring external drive {0}",dev);
                 updateWatchFolders(); 
            }
            
         }
    }
    
    
    
    private List<Path> getSpecialFolderPaths(SpecialFolder s)   {
        if (s.getType().equals(SpecialFolderType.OTHER)) {
            // OTHER folders carry their own configured path; other types are resolved by the
            // platform lookup, whose entries subscribe checks for null and existence.
            return Collections.singletonList(Paths.get(s.getPath()));
        }
        else    {
            return SpecialFolders.getFolderPath(s.getType());
        }
            
    }
    
   
    public List<USBStorageDevice> getExternalDrives()     {
        return USBDeviceDetectorManager.getRemovableDevices();
    }
    
        
    private void updateWatchFolders()   {
        
        // Passes the full current root list, with this object as the receiver for events and
        // polling questions.
        watchFolders.updateRoots(callbackTree.getRoots(), this);
   
    }
    /**
     * check to see if the root path should use a file-system polling service to check for changes instead of
     * native OS subscription watchers.
     * @param root
     * @return true if we should use polling
     */
    @Override
    public boolean needToUsePolling(Path root) {
        // For a tree root this yields the callbacks registered on that root node itself, since a
        // root path starts with itself.
        Set<CallbackArea> areas = callbackTree.getCallbacks(root);
        for(CallbackArea a : areas) {
            // Any external drive area forces polling; sync folder areas defer to the sync folder
            // manager, and plain folders use native watching.
            if(a.getArea().getAreaType().equals(RTProtectAreaType.EXTERNAL_STORAGE)) {
                return true;
            }
            else if(a.getArea().getAreaType().equals(RTProtectAreaType.SYNC_FOLDER)) {
                //sync folders ask the sync folder manager
                if(syncFolderManager.needToUsePolling(root)) {
                    return true;
                }
            }
        }
        return false;
    }
}
