/*
 * Finds the mount points or folder of a drive client and returns true from needToUsePolling, where
 * the interface default is false. On Windows checkInstalledWindows gates everything. Next,
 * getLocationOld tries a single MountPoint registry value, and only when that yields nothing are
 * the SyncTargets value's hex-encoded paths parsed. On macOS a preferences plist must exist, and a
 * fixed folder under user.home is returned if present. Other platforms get an empty list.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.agent.settings.RegReader;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class GDriveBusiness implements ISyncFolderDetector {

    private static final Logger LOG = Logger.getLogger(GDriveBusiness.class.getName());

    /**
     * Overrides the interface default of false; this detector alone among those here returns true.
     */
    @Override
    public boolean needToUsePolling() {
        return true;
    }

    @Override
    public List<String> getLocation(boolean log) {
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            if (!checkInstalledWindows(log)) {
                return Collections.emptyList();
            }
            List<String> ret = getLocationOld(log);
            if (!ret.isEmpty()) {
                return ret;
            }
            // Reached only when MountPoint is absent or names no existing drive, so SyncTargets
            // serves as the fallback source.
            String location = "HKCU\\Software\\Google\\DriveFS\\Share";
            String val = RegReader.readRegistry(location, "SyncTargets");
            if (val == null || val.isEmpty()) {
                if (log) {
                    LOG.info("GDrive Business installed but no SyncTargets configured?");
                }
                return Collections.emptyList();
            }
            // the last token is a hex dump of the UTF-8 encoded target paths
            String[] parsed = val.split("\\s");
            // The registry text is split on whitespace and only its last token is kept, the same
            // rule getLocationOld applies to MountPoint.
            String last = parsed[parsed.length - 1];
            List<Byte> bytes = new ArrayList<>();
            // Each pair of hex digits becomes one byte, so a token of length 2n yields n bytes;
            // for example 433A gives the bytes 0x43 and 0x3A.
            for (int i = 0; i < last.length(); i += 2) {
                String bytestr = last.substring(i, i + 2);
                Byte b = (byte) Integer.parseInt(bytestr, 16);
                bytes.add(b);
            }
            String decoded = new String(Bytes.toArray(bytes), StandardCharsets.UTF_8);
            // Control characters separate the targets, so splitting yields one piece per target
            // plus empty pieces between adjacent separators, which the loop skips.
            parsed = decoded.split("\\p{Cntrl}");
            ret = new ArrayList<>();
            for (String s : parsed) {
                if (s.isEmpty()) {
                    continue;
                }
                File f = new File(s);
                // Only targets that exist right now are returned, so a target that is not mounted
                // drops out without a log message.
                if (f.exists()) {
                    if (log) {
                        LOG.log(Level.INFO, "GDrive Business  at mount point {0}", s);
                    }
                    ret.add(s);
                }
            }
            return ret;
        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String home = System.getProperty("user.home");
            String installLoc = home + "/Library/Preferences/com.google.drivefs.plist";
            File f = new File(installLoc);
            if (!f.exists()) {
                if (log) {
                    LOG.info("No GDrive Business installed");
                }
                return Collections.emptyList();
            }
            String gdFolder = home + File.separator + "Google Drive File Stream";
            f = new File(gdFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "GDrive Business Folder at {0}", gdFolder);
                }
                return Collections.singletonList(f.getAbsolutePath());
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "GDrive Business installed?, but {0} not found ", gdFolder);
                }
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public SyncFolder getType() {
        return SyncFolder.GDRIVE_BUSINESS;
    }

    /**
     * Reads the single MountPoint value and returns it only if the resulting drive exists; absence
     * or failure gives an empty list silently.
     */
    private List<String> getLocationOld(boolean log) {
        String location = "HKCU\\Software\\Google\\DriveFS\\Share";
        String mountPoint = "MountPoint";
        String val = RegReader.readRegistry(location, mountPoint);
        if (val == null || val.isEmpty()) {
            return Collections.emptyList();
        }
        String[] parsed = val.split("\\s");
        String s = parsed[parsed.length - 1];
        // A bare drive letter such as G becomes G: so that File tests the drive itself; a value
        // already ending in a colon is left unchanged.
        if (!s.endsWith(":")) {
            s = s + ":";
        }
        File f = new File(s);
        if (f.exists()) {
            if (log) {
                LOG.log(Level.INFO, "GDrive Business  at mount point {0}", s);
            }
            return Collections.singletonList(s);
        }
        return Collections.emptyList();
    }

    /**
     * Package-private; any non-empty DriverVersion value counts as installed, and the value itself
     * is ignored.
     */
    boolean checkInstalledWindows(boolean log) {
        String location = "HKLM\\SOFTWARE\\Google\\DriveFS";
        String installed = "DriverVersion";
        String val = RegReader.readRegistry(location, installed);
        if (val == null || val.isEmpty()) {
            if (log) {
                LOG.info("GDrive Business not installed");
            }
            return false;
        }
        return true;
    }
}
