/*
 * Finds the local OneDrive sync folder on Windows or macOS and returns it as a list holding one
 * path, or an empty list when the search stops early. On Windows it reads the current user's
 * registry values through RegReader and falls back to the Business1 account key. On macOS it
 * checks that the app is installed, reads a root directory from the user's preferences plist, and
 * returns the first subdirectory there whose name starts with "OneDrive". The log flag only
 * decides whether findings are logged, and any other platform gets an empty list.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.zenrelix.ascema.agent.settings.RegReader;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class OneDrive implements ISyncFolderDetector {

    private static final Logger LOG = Logger.getLogger(OneDrive.class.getName());

    @Override
    public List<String> getLocation(boolean log) {

        // Windows: a ClientEverSignedIn value must be present before any folder is looked up; null
        // or empty from RegReader ends the search with an empty list.
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String location = "HKCU\\Software\\Microsoft\\OneDrive";
            String keyHasSignedIn = "ClientEverSignedIn";
            String keyUserFolder = "UserFolder";
            String businessLocation = "HKCU\\Software\\Microsoft\\OneDrive\\Accounts\\Business1";

            String val = RegReader.readRegistry(location, keyHasSignedIn);
            if (val == null || val.isEmpty()) {
                if (log) {
                    LOG.info("One drive does not exist or never signed in");
                }
                return Collections.emptyList();
            }

            // The personal UserFolder value is tried first, and the Business1 account key is read
            // only when that value is null or empty.
            val = RegReader.readRegistry(location, keyUserFolder);
            if (val == null || val.isEmpty()) {
                val = RegReader.readRegistry(businessLocation, keyUserFolder);
                if (val == null || val.isEmpty()) {
                    if (log) {
                        LOG.info("One drive userfolder key does not exist");
                    }
                    return Collections.emptyList();
                }
            }
            String[] parsed = val.split("REG_SZ");
            String s = parsed[parsed.length - 1].trim();
            File f = new File(s);
            // A path that does not exist is not returned here; control falls through to the final
            // empty return.
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "OneDrive at {0}", s);
                }
                return Collections.singletonList(s);
            }
        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String home = System.getProperty("user.home");
            // macOS: nothing else is read unless /Applications/OneDrive.app exists.
            String installLoc = "/Applications/OneDrive.app";
            File f = new File(installLoc);
            if (!f.exists()) {
                if (log) {
                    LOG.info("No One drive installed");
                }
                return Collections.emptyList();
            }
            String plist = home + "/Library/Preferences/com.microsoft.OneDrive.plist";
            // Starts as the home directory, so a missing plist, a missing key or a parse failure
            // leaves the home directory as the folder to scan.
            String oneDriveFolder = home;

            f = new File(plist);
            if (!f.exists()) {
                if (log) {
                    LOG.info("No One drive Plist file?");
                }
            } else {
                try {
                    // The cast assumes the plist root is a dictionary; a ClassCastException, like
                    // any parse error, is caught below and keeps the home-directory default.
                    NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(f);
                    NSObject obj = rootDict.objectForKey("NSNavLastRootDirectory");
                    if (obj == null) {
                        if (log) {
                            LOG.info("No NSNavLastRootDirectory in plist file?");
                        }
                    } else {
                        NSString folderString = (NSString) obj;
                        oneDriveFolder = folderString.toString();
                        // Every "~" is replaced, so "~/Library/CloudStorage" becomes
                        // "/Users/u/Library/CloudStorage" when the home directory is "/Users/u".
                        oneDriveFolder = oneDriveFolder.replace("~", home);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(OneDrive.class.getName()).log(Level.WARNING, null, ex);
                }
            }
            f = new File(oneDriveFolder);
            // A folder that does not exist is still returned as the single location, with no
            // subdirectory scan.
            if (!f .exists()) {
                if (log) LOG.log(Level.INFO,"No folder {0}?", oneDriveFolder);
                return Collections.singletonList(oneDriveFolder);
            }else {
                // listFiles gives null if the folder cannot be listed, which leads to the warning
                // and an empty list; listing order is unspecified, so with several "OneDrive"
                // subdirectories the one returned is not fixed.
                File[] subdirs = f.listFiles(File::isDirectory);
                if(subdirs!=null) {
                    for (File sub : subdirs) {
                        if(sub.getName().startsWith("OneDrive")){
                            String s = sub.getAbsolutePath();
                            if (log) {
                                LOG.log(Level.INFO, "OneDrive at {0}", s);
                            }
                            return Collections.singletonList(s);
                        }
                    }
                }
                if (log) {
                    LOG.log(Level.WARNING, "One drive installed?, but folder not found under {0}  ", oneDriveFolder);
                }
            }
            return Collections.emptyList();
        }

        // Reached on platforms other than Windows and OSX, and on Windows when the registry path
        // does not exist.
        return Collections.emptyList();
    }

    @Override
    public SyncFolder getType() {
        return SyncFolder.ONE_DRIVE;
    }
}
