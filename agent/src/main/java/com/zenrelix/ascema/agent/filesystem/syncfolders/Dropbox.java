/*
 * Finds every direct subdirectory of the user's home directory that holds a .dropbox marker file,
 * after confirming the client is installed. getLocation chooses the install check and home
 * directory per platform. Windows uses a registry key under HKCU and HOMEDRIVE plus HOMEPATH.
 * macOS uses an application bundle and user.home. Any other platform uses the file
 * /usr/bin/dropbox and user.home. All three then call getDropboxFolders, so the result can hold
 * several paths or none.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.agent.settings.RegReader;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class Dropbox implements ISyncFolderDetector {

    private static final Logger LOG = Logger.getLogger(Dropbox.class.getName());

    @Override
    public List<String> getLocation(boolean log) {
        // The switch has a default branch, so unlike the other detectors every platform that is
        // neither Windows nor macOS gets a lookup.
        switch (Platform.getPlatform()) {
            case WINDOWS: {
                String location = "HKCU\\Software\\Dropbox";
                String val = RegReader.readRegistry(location);
                if (val == null || val.isEmpty()) {
                    if (log) {
                        LOG.info("Dropbox not installed");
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
                File usersfolder = new File(homeDrive + homepath);
                List<String> ret = getDropboxFolders(usersfolder, log);
                // An empty result after a passed install check is logged as a warning, but the
                // empty list is still returned.
                if (ret.isEmpty() && log) {
                    LOG.log(Level.WARNING, "Dropbox Sync installed, but not found in {0} ", homeDrive + homepath);
                }
                return ret;
            }
            case OSX: {
                String installLoc = "/Applications/Dropbox.app";
                File f = new File(installLoc);
                if(!f.exists()){
                    if (log) {
                        LOG.info("No Dropbox installed");
                    }
                    return Collections.emptyList();
                }
                String home = System.getProperty("user.home");
                File usersfolder = new File(home);
                List<String> ret = getDropboxFolders(usersfolder, log);
                if (ret.isEmpty() && log) {
                    LOG.log(Level.WARNING, "Dropbox Sync installed, but not found in {0} ", home);
                }
                return ret;
            }
            default: {
                String installLoc = "/usr/bin/dropbox";
                File f = new File(installLoc);
                if(!f.exists()){
                    if (log) {
                        LOG.info("No Dropbox installed");
                    }
                    return Collections.emptyList();
                }
                String home = System.getProperty("user.home");
                File usersfolder = new File(home);
                List<String> ret = getDropboxFolders(usersfolder, log);
                if (ret.isEmpty() && log) {
                    LOG.log(Level.WARNING, "Dropbox Sync installed, but not found in {0} ", home);
                }
                return ret;
            }
        }
    }

    private List<String> getDropboxFolders(File homedir, boolean log){
        // The filter keeps only directories; listFiles returns null when homedir is not a readable
        // directory, which the check below turns into an empty list.
        File[] subdirs = homedir.listFiles(File::isDirectory);
        List<String> ret = new ArrayList<>();
        if (subdirs == null) {
            return ret;
        }
        for(File sd : subdirs){
            if(!sd.isDirectory()){
                continue;
            }
            // The name test is a case-sensitive substring match, so a directory named Dropbox
            // (Team) passes while one named dropbox does not.
            if(!sd.toPath().getFileName().toString().contains("Dropbox")){
                continue;
            }
            // Only regular files directly inside the candidate are listed; an unreadable candidate
            // gives null and is skipped.
            File filesInDropboxFolder[] = sd.listFiles(File::isFile);
            if (filesInDropboxFolder == null) {
                continue;
            }
            for(File f : filesInDropboxFolder){
                if(!f.isFile()){
                    continue;
                }
                // A directory holds at most one entry named .dropbox, so each qualifying directory
                // is added once, as an absolute path.
                if(f.toPath().getFileName().toString().equals(".dropbox")){
                    if (log) {
                        LOG.log(Level.INFO, "Dropbox folder at {0}", sd);
                    }
                    ret.add(sd.getAbsolutePath());
                }
            }
        }
        return ret;
    }

    @Override
    public SyncFolder getType() {
        return SyncFolder.DROPBOX;
    }
    
}
