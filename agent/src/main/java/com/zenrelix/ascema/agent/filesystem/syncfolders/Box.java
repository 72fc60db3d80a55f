/*
 * Finds the local folder of a cloud storage client that comes in two variants, trying the drive
 * variant first and the sync variant second. getLocation calls getBoxDrive and falls back to
 * getBoxSync only when that returns an empty list. Each of the two branches on Platform, checks
 * installation first, then locates the folder. Windows checks an InstallPath registry value, and
 * macOS checks an application bundle under /Applications. The drive variant uses a fixed folder
 * under the home directory. The Windows sync variant instead reads its root from a text file, and
 * every failure or unsupported platform yields an empty list.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.agent.settings.RegReader;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class Box implements ISyncFolderDetector {

    private static final Logger LOG = Logger.getLogger(Box.class.getName());

    @Override
    public List<String> getLocation(boolean log) {
        // Because the sync lookup runs only on an empty drive result, a machine with both variants
        // reports just the drive folder.
        List<String> ret = getBoxDrive(log);
        if (!ret.isEmpty()) {
            return ret;
        }
        return getBoxSync(log);
    }

    private List<String> getBoxDrive(boolean log) {
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String location = "HKLM\\SOFTWARE\\Box\\Box";
            String installed = "InstallPath";
            // Only the presence of a non-empty InstallPath value matters; the value itself is
            // never used to build the folder path.
            String val = RegReader.readRegistry(location, installed);
            if (val == null || val.isEmpty()) {
                if (log) {
                    LOG.info("No Box Drive installed");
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
            String boxsyncFolder = homeDrive + homepath + File.separator + "Box";
            File f = new File(boxsyncFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "Box Drive at {0}", boxsyncFolder);
                }
                return Collections.singletonList(boxsyncFolder);
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "Box Drive installed?, but {0} not found ", boxsyncFolder);
                }
                return Collections.emptyList();
            }
        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            // On macOS installation is judged solely by whether the application bundle directory
            // exists.
            String installLoc = "/Applications/Box.app";
            File f = new File(installLoc);
            if (!f.exists()) {
                if (log) {
                    LOG.info("No Box Drive installed");
                }
                return Collections.emptyList();
            }
            String home = System.getProperty("user.home");
            String boxsyncFolder = home + File.separator + "Box";
            f = new File(boxsyncFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "Box Drive Folder at {0}", boxsyncFolder);
                }
                return Collections.singletonList(boxsyncFolder);
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "Box Drive installed?, but {0} not found ", boxsyncFolder);
                }
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    private List<String> getBoxSync(boolean log) {
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String location = "HKLM\\SOFTWARE\\Box\\BoxSync";
            String installed = "InstallPath";
            // Same check as the drive variant but against the BoxSync key, so either variant can
            // be installed independently.
            String val = RegReader.readRegistry(location, installed);
            if (val == null || val.isEmpty()) {
                if (log) {
                    LOG.info("No Box Sync installed");
                }
                return Collections.emptyList();
            }
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isEmpty()) {
                if (log) {
                    LOG.warning("Failed to get appdata\\local");
                }
                return Collections.emptyList();
            }
            String boxSyncFile = localAppData + File.separator + "Box Sync" + File.separator + "sync_root_folder.txt";
            File f = new File(boxSyncFile);
            if (!f.exists()) {
                if (log) {
                    LOG.log(Level.WARNING, "No sync_root_folder.txt under {0}", boxSyncFile);
                }
                return Collections.emptyList();
            }
            try {
                // Files.readAllLines decodes as UTF-8 and throws IOException on a read failure or
                // malformed bytes, which the catch below turns into an empty list.
                List<String> strings = Files.readAllLines(f.toPath());
                if (strings.isEmpty()) {
                    if (log) {
                        LOG.log(Level.WARNING, "empty sync_root_folder.txt ");
                    }
                    return Collections.emptyList();
                }
                // Only the first line is used, and it is returned as read, without an existence
                // check on the directory it names.
                String s = strings.get(0);
                LOG.log(Level.INFO, "Box Sync at {0}", s);
                return Collections.singletonList(s);
            }catch (IOException ex) {
                if (log) {
                    Logger.getLogger(SyncFolderManager.class.getName()).log(Level.WARNING, null, ex);
                }
                return Collections.emptyList();
            }
        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String installLoc = "/Applications/Box Sync.app";
            File f = new File(installLoc);
            if (!f.exists()) {
                if (log) {
                    LOG.info("No Box Sync installed");
                }
                return Collections.emptyList();
            }
            String home = System.getProperty("user.home");
            // The macOS sync folder is fixed as Box Sync under user.home, and its absolute path is
            // returned.
            String boxsyncFolder = home + File.separator + "Box Sync";
            f = new File(boxsyncFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "Box Sync Folder at {0}", boxsyncFolder);
                }
                return Collections.singletonList(f.getAbsolutePath());
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "Box Sync installed?, but {0} not found ", boxsyncFolder);
                }
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public SyncFolder getType() {
        return SyncFolder.BOX;
    }

}
