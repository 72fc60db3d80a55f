package com.zenrelix.ascema.agent.filesystem;

import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * 
 * Class that helps show links in the tree for the Special
 * Folders (e.g Desktop and Documents on Linux/OSX/Windows).
 * 
 */
public class SpecialFolders {

    /**
     * Cached after the first non-Linux call and never refreshed; Linux never uses this field and
     * asks for logged-in users on every call.
     */
    private static List<Path> desktop = null;
    private static List<Path> documents = null;
    
    /**
     * 
     * Main method that returns the folder path for the given
     * Special Folder type.  Note that for Desktop and Documents
     * this could be more than 1 path (if there are multiple users).
     * 
     * @param type type of Special Folder e.g. desktop
     * @return List of Paths
     */
    public static List<Path> getFolderPath(SpecialFolderType type) {
        
        switch(type) {
            case DESKTOP:
                return getDesktopFolder();
            case DOCUMENTS:
                return getDocumentsFolder();
            case SHARED:
                return getAllSharedFolders();
            default:
                return Collections.emptyList();        
        }
    
    }
    
    private static synchronized List<Path> getDesktopFolder() {
        
        Platform platform = Platform.getPlatform();
        
        // Linux returns before the cache check, so the user list is read again on each call and
        // its result is never stored.
        if(platform.equals(Platform.LINUX)) {            
            return getDesktopLinux();
        }
        
        if(desktop != null) {
            return Collections.unmodifiableList(desktop);
        }
        
        desktop = new ArrayList<>();
        
        File home = new File(System.getProperty("user.home"), "Desktop");
        // The Windows fallback is used only when the home Desktop folder is missing; it is added
        // even if it does not exist either.
        if(!home.exists() && platform.equals(Platform.WINDOWS)) {
            home = new File(System.getenv("HOMEDRIVE") + "\\Users\\default\\Desktop");
        }
        Path p = home.toPath().toAbsolutePath();
        desktop.add(p);
        return Collections.unmodifiableList(desktop);
    }
    
    private static synchronized List<Path> getDocumentsFolder() {
        
        if(Platform.getPlatform().equals(Platform.LINUX)) {
            return getDocumentsLinux();
        }
        
        // On non-Linux platforms the first result is kept for the life of the process, so a later
        // change to user.home is not seen.
        if(documents != null) {
            return Collections.unmodifiableList(documents);
        }
        documents = new ArrayList<>();
        
        File home = new File(System.getProperty("user.home"), "Documents");
        Path p = home.toPath().toAbsolutePath();
        documents.add(p);
        return Collections.unmodifiableList(documents);
    }
    
    private static List<Path> getAllSharedFolders() {
        Set<File> files = SharedFolders.getSharedFolders();
        List<Path> ret = new ArrayList<>();
        for(File f : files) {
            ret.add(f.toPath().toAbsolutePath());
        }
        return ret;
    }
    
    private static List<Path> getDocumentsLinux() {
        List<Path> ret = new ArrayList<>();
        for(String user : getLoggedInUserNames()) {
            String homeStr = getHomeFolderFromUsername(user);
            if(!homeStr.isEmpty()) {
                File home = new File(homeStr, "Documents");
                Path p = home.toPath().toAbsolutePath();
                ret.add(p);
            }
        }
        return ret;
    }

    private static List<Path> getDesktopLinux() {
        List<Path> ret = new ArrayList<>();
        for(String user : getLoggedInUserNames()) {
            String homeStr = getHomeFolderFromUsername(user);
            if(!homeStr.isEmpty()) {
                File home = new File(homeStr, "Desktop");
                Path p = home.toPath().toAbsolutePath();
                ret.add(p);
            }
        }
        return ret;
    }
    
    private static String getHomeFolderFromUsername(String username) {
        
        // names are passed as separate arguments, no shell is involved
        List<String> cmd = new ArrayList<>();
        cmd.add("getent");
        cmd.add("passwd");
        // The line may hold several names split by whitespace, and each becomes its own getent
        // argument, so one call can return several passwd lines.
        for(String name : username.trim().split("\\s+")) {
            if(!name.isEmpty()) {
                cmd.add(name);
            }
        }
        
        ProcessBuilder builder = new ProcessBuilder(cmd);
        String line;
        String ret = "";
        try {
            Process proc = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                // Each line overwrites ret, so only the last line's home folder is kept; with
                // several names or duplicates, earlier users are lost.
                while( ( line = reader.readLine()) != null) {
                    // home folder is the sixth field of the passwd entry
                    String[] fields = line.split(":", -1);
                    // A full passwd line gives field 5, the home folder; a line with no colon is
                    // taken whole; any other short line gives "" and the user is skipped.
                    ret = fields.length > 5 ? fields[5] : (fields.length == 1 ? line : "");
                }
            }
            
        } catch (IOException ex) {
            // On failure the method returns "" so callers skip this user instead of failing.
            Logger.getLogger(SharedFolders.class.getName()).log(Level.WARNING, null, ex);
        }
        return ret;
    }
    
    private static List<String> getLoggedInUserNames() {
        List<String> ret = new ArrayList<>();
        String line;
        try {
            ProcessBuilder pb = new ProcessBuilder("users");
            Process proc = pb.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                while( ( line = reader.readLine()) != null) {
                    // Each output line may hold several space-separated names; each name is
                    // kept as its own entry.
                    for(String name : line.trim().split("\\s+")) {
                        if(!name.isEmpty()) {
                            ret.add(name);
                        }
                    }
                }
            }
            
        } catch (IOException ex) {
            Logger.getLogger(SharedFolders.class.getName()).log(Level.WARNING, null, ex);
        }
        return ret;
    }

}
