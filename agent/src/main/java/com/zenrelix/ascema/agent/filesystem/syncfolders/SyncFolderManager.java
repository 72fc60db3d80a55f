/*
 * Holds a map from each sync-folder type to the paths its detector reports, filled when the
 * singleton is built and refreshed by a scheduled task. Each refresh posts
 * InstalledSyncFoldersChangedEvent when the set of found types differs from the last scan, and
 * SyncFolderConfigChangedEvent for a type found both times whose paths changed. Callers ask which
 * type a path lies under, whether that type's detector needs polling, and which types or locations
 * the last scan found. Events are posted only while EventBus.eventBus is non-null.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.InstalledSyncFoldersChangedEvent;
import com.zenrelix.ascema.core.events.SyncFolderConfigChangedEvent;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gets the locations of the sync folders at startup and then every ten minutes
 */
public class SyncFolderManager {

    private static final Logger LOG = Logger.getLogger(SyncFolderManager.class.getName());

    /**
     * One detector per type; getDetector maps each enum value to one of these fields.
     */
    private final ISyncFolderDetector box;
    private final ISyncFolderDetector oneDrive;
    private final ISyncFolderDetector alfresco;
    private final ISyncFolderDetector gDrivePersonal;
    private final ISyncFolderDetector gDriveBusiness;
    private final ISyncFolderDetector dropBox;
    /**
     * A single thread, so periodic scans never overlap each other.
     */
    private final ScheduledExecutorService scheduler =Executors.newScheduledThreadPool(1);

    /**
     * Read by callers while the scan thread rewrites it; a type is a key only if its detector
     * returned a non-empty list, because getInstalled drops empty ones.
     */
    private final ConcurrentHashMap<SyncFolder, List<String>> currentSyncFolders = new ConcurrentHashMap<>();


    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, so the first scan and its event run then, on the
         * caller's thread.
         */
        private static SyncFolderManager INSTANCE = new SyncFolderManager();
    }

    public static SyncFolderManager getInstance() {
        return SyncFolderManager.SingletonHolder.INSTANCE;
    }

    private SyncFolderManager() {
        this.box = new Box();
        this.oneDrive = new OneDrive();
        this.alfresco = new Alfresco();
        this.gDrivePersonal = new GDrivePersonal();
        this.gDriveBusiness = new GDriveBusiness();
        this.dropBox=new Dropbox();

        // Only this first scan logs; the periodic scans pass false.
        currentSyncFolders.putAll(getInstalled(true));
        if (EventBus.eventBus != null) {
            EventBus.eventBus.post(new InstalledSyncFoldersChangedEvent(currentSyncFolders.keySet()));
        }

        Runnable checkSyncFolders = ()->{

            Map<SyncFolder, List<String>> folders = getInstalled(false);
            // The event carries the newly found types (it copies the set).
            if (!folders.keySet().equals(currentSyncFolders.keySet()) && EventBus.eventBus != null) {
                EventBus.eventBus.post(new InstalledSyncFoldersChangedEvent(folders.keySet()));
            }
            for(SyncFolder sf: folders.keySet()) {
                List<String> newPaths = folders.get(sf);
                // Newly appeared types produce no config-change event, only the event above.
                if(!currentSyncFolders.containsKey(sf)) {
                    continue;
                }
                // Both lists are sorted in place so that order does not matter: old [b, a] and new
                // [a, b] post no event.
                List<String> oldPaths = currentSyncFolders.get(sf);
                Collections.sort(newPaths);
                Collections.sort(oldPaths);
                if(! newPaths.equals(oldPaths)) {
                    if (EventBus.eventBus != null) {
                        EventBus.eventBus.post(new SyncFolderConfigChangedEvent(sf, oldPaths, newPaths));
                    }
                }
            }

            // The map is replaced wholesale, so types that vanished are dropped and the next scan
            // compares against this result.
            currentSyncFolders.clear();
            currentSyncFolders.putAll(folders);
        };
        // The first periodic run comes ten minutes after construction, since the constructor
        // already did the first scan.
        scheduler.scheduleAtFixedRate(checkSyncFolders, 10, 10, TimeUnit.MINUTES);
    }

    public void stop() {
        // shutdownNow cancels future scans and interrupts one in progress.
        scheduler.shutdownNow();
    }

    /**
     *
     * @param p
     * @return the type of sync folder that p is part of, or NONE
     */
    public SyncFolder isSyncFolder(Path p) {
        // Windows paths are matched without regard to case.
        if(Platform.getPlatform().equals(Platform.WINDOWS)) {
            return isSyncFolderCaseInsensitive(p);
        }
        String lookup = p.toAbsolutePath().toString();
        // Types are tried in enum order and the first stored path that prefixes the lookup wins,
        // e.g. "/Users/u/Dropbox/a.txt" matches "/Users/u/Dropbox" and gives DROPBOX.
        for(SyncFolder s:SyncFolder.values()) {
            List<String> folders = currentSyncFolders.get(s);
            if(folders != null) {
                for (String f : folders) {
                    if (lookup.startsWith(f)) {
                        return s;
                    }
                }
            }
        }
        return SyncFolder.NONE;
    }

    public SyncFolder isSyncFolderCaseInsensitive(Path p) {
        String lookup = p.toAbsolutePath().toString().toLowerCase();
        for(SyncFolder s:SyncFolder.values()) {
            List<String> folders = currentSyncFolders.get(s);
            if(folders != null) {
                for (String f : folders) {
                    if (lookup.startsWith(f.toLowerCase())) {
                        return s;
                    }
                }
            }
        }
        return SyncFolder.NONE;
    }


    public boolean needToUsePolling(Path p) {

        // A path under no sync folder gives NONE, which has no detector, so the answer is false.
        SyncFolder sf = isSyncFolder(p);
        ISyncFolderDetector det = getDetector(sf);
        if (det != null) {
            return det.needToUsePolling();
        }
        return false;
    }

    /**
     * The types found at the last scan.
     */
    public List<SyncFolder> getInstalledSyncFolders() {
        // A new list, so changes by the caller do not touch the map.
        return new ArrayList<>(currentSyncFolders.keySet());
    }

    public List<String> getSyncFolderLocations(SyncFolder sf) {
        if(currentSyncFolders.containsKey(sf)) {
            // Returns the stored list, not a copy, and the scan thread sorts that list in place.
            return currentSyncFolders.get(sf);
        }
        return Collections.emptyList();
    }

    private Map<SyncFolder, List<String>> getInstalled(boolean log) {
        Map<SyncFolder, List<String>> ret = new HashMap<>();
        // Every enum value is asked, including NONE, whose null detector yields an empty list that
        // is left out.
        for(SyncFolder s: SyncFolder.values()) {
            List<String> paths = populateSyncFolderLocations(s, log);
            if(!paths.isEmpty()) {
                ret.put(s, paths);
            }
        }
        return ret;
    }

    private ISyncFolderDetector getDetector(SyncFolder sf) {
        switch (sf){
            case BOX:
                return this.box;
            case ALFRESCO:
                return this.alfresco;
            case DROPBOX:
                return this.dropBox;
            case GDRIVE_BUSINESS:
                return this.gDriveBusiness;
            case GDRIVE_PERSONAL:
                return this.gDrivePersonal;
            case ONE_DRIVE:
                return this.oneDrive;
            case NONE:
                return null;
            default:
                // Only reached for enum values that have no case here.
                LOG.log(Level.WARNING,"Unknown syncfolder type {0}", sf);
                return  null;
        }
    }
    private List<String> populateSyncFolderLocations( SyncFolder sf, boolean log) {
        ISyncFolderDetector det = getDetector(sf);
        if (det != null) {
            return det.getLocation(log);
        }
        return Collections.emptyList();
    }

}
