/*
 * Detects a per-user sync folder on Windows or macOS and returns it as a list of at most one path.
 * The list is empty whenever a check fails, and always empty on other platforms. On Windows it
 * reads the HKCU Software\\Alfresco key through RegReader, requires the DesktopSync subkey, and
 * builds the folder from HOMEDRIVE plus HOMEPATH. On macOS it requires AlfrescoSync.conf under
 * Library/Application Support and uses the Alfresco folder under user.home. The log flag only
 * decides whether each outcome is logged; it never changes the returned list.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.agent.settings.RegReader;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class Alfresco implements ISyncFolderDetector {

    private static final Logger LOG = Logger.getLogger(Alfresco.class.getName());

    @Override
    public List<String> getLocation(boolean log) {
        // Each branch tests installation before the folder, so a missing client and a missing
        // folder are reported with different messages.
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String location = "HKCU\\Software\\Alfresco";
            String val = RegReader.readRegistry(location);
            if (val == null || val.isEmpty()) {
                if (log) {
                    LOG.info("No Alfresco Sync installed");
                }
                return Collections.emptyList();
            }
            // The registry read returns text rather than a flag, so the subkey is detected by a
            // substring match on its full HKEY_CURRENT_USER path; a parent key without that child
            // fails here.
            if (!val.contains("HKEY_CURRENT_USER\\Software\\Alfresco\\DesktopSync")) {
                if (log) {
                    LOG.info("Alfresco Desktop Sync not installed");
                }
                return Collections.emptyList();
            }
            String homeDrive = System.getenv("HOMEDRIVE");
            if (homeDrive == null || homeDrive.isEmpty()) {
                if (log) {
                    LOG.warning("Failed to get HOMEDRIVE");
                }
                return Collections.emptyList();
            }
            String homepath = System.getenv("HOMEPATH");
            if (homepath == null || homepath.isEmpty()) {
                if (log) {
                    LOG.warning("Failed to get HOMEPATH");
                }
                return Collections.emptyList();
            }
            String alfrescoSyncFolder = homeDrive + homepath + File.separator + "Alfresco";
            File f = new File(alfrescoSyncFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "Alfresco Sync Folder at {0}", alfrescoSyncFolder);
                }
                return Collections.singletonList(alfrescoSyncFolder);
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "Alfresco Sync installed?, but {0} not found ", alfrescoSyncFolder);
                }
                return Collections.emptyList();
            }
        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String home = System.getProperty("user.home");
            String configFile = home + File.separator + "Library/Application Support/Alfresco/AlfrescoSync.conf";
            File f = new File(configFile);
            if (!f.exists()) {
                if (log) {
                    LOG.info("Alfresco Desktop Sync not installed");
                }
                return Collections.emptyList();
            }
            String alfrescoSyncFolder = home + File.separator + "Alfresco";
            f = new File(alfrescoSyncFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "Alfresco Sync Folder at {0}", alfrescoSyncFolder);
                }
                // Unlike the Windows branch, this returns the absolute form of the path, which
                // differs from the built string only if user.home is relative.
                return Collections.singletonList(f.getAbsolutePath());
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "Alfresco Sync installed?, but {0} not found ", alfrescoSyncFolder);
                }
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public SyncFolder getType() {
        return SyncFolder.ALFRESCO;
    }

}
