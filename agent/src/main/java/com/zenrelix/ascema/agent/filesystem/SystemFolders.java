package com.zenrelix.ascema.agent.filesystem;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Class that contains a set of folders that are
 * known to be system folders that should always be ignored
 * when building filesystem structures, searching for files, etc.
 * 
 */
public class SystemFolders {

    private final Set<String> sysfolders = new HashSet<>();
    private final Set<String> alwaysIgnoreFolders = new HashSet<>();
    
    private static class SingletonHolder
    { 
        /**
         * The holder class is loaded on first use, so the instance is built lazily, once, and
         * thread-safely.
         */
        public static final SystemFolders INSTANCE = new SystemFolders();
    }
 
    public static SystemFolders getInstance()
    {
        return SystemFolders.SingletonHolder.INSTANCE;
    }
    
    private SystemFolders() {
        
        Platform platform = Platform.getPlatform();
        switch(platform) {
            case WINDOWS:
                populateWindows();
                break;
            case OSX:
                populateOSX();
                break;
            case LINUX:
            case UNIX:
                populateLinux();
                break;
            default:
                Logger.getLogger(SystemFolders.class.getName()).log(Level.WARNING, "Platform not supported! {0}", platform);
                // Any other platform makes construction fail, so getInstance throws every time on
                // that platform.
                throw new RuntimeException("Unsupported platform");
        }
    }
    
    /**
     * 
     * Check whether the path is a hidden path
     * 
     * @param p path to check for hidden
     * @return whether any part of the path is hidden (e.g. .git in c:\blah\.git\other_text)
     */
    public boolean isHidden(Path p) {
        Path root = p.getRoot();
        
        // Checks each prefix of the path in turn, e.g. for /a/.git/b it checks /a, /a/.git and
        // /a/.git/b, and stops at the first hidden one.
        for(int i = 1; i <= p.getNameCount(); i++) {
            
            // A relative path has a null root, so this call needs an absolute path.
            Path part = root.resolve(p.subpath(0, i));
            if(partIsHidden(part)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check whether the path is hidden.
     * This is slightly different than the similarly named method.
     * This method is checking the "hiddenness" of the path, not whether any
     * part of the hierarchy is hidden.
     * 
     * @param p path to check
     * @return whether the path is hidden
     */
    private boolean partIsHidden(Path p) {
        
        if(p == null) {
            return false;
        }

        boolean isHidden = p.toFile().isHidden();
        
        // a hidden filesystem root is not treated as hidden
        if(isHidden && isRoot(p.toFile())) {
            isHidden = false;
        }
        
        if(!isHidden) {
            //directory starts with . - also always ignore
            Path dir = p.getName(p.getNameCount() - 1);
            isHidden =  dir.toString().startsWith(".");
        }
        return isHidden;
    }
    
    private boolean isRoot(File file) {
        File[] roots = File.listRoots();

        for(File root : roots) {
            if(file.equals(root)) {
                return true;
            }
        }

        return false;      
    }
    
    /**
     * Check a directory - whether it should be read or skipped
     * 
     * @param dir directory to check
     * @return whether should be skipped
     */
    public boolean isAlwaysIgnore(Path dir) {
        
        String lookup = lookupString(dir);
        if(lookup.isEmpty()) {
            return false;
        }
        
        return alwaysIgnoreFolders.contains(lookup);
    }
    
    /**
     * Main method that determines whether a directory is a known system folder 
     * 
     * @param p Directory to check
     * @return whether the directory is known to be a system folder
     */
    public boolean isSystemFolder(Path p) {
        
        String lookup = lookupString(p);
        if(lookup.isEmpty()) {
            return false;
        }
        return sysfolders.contains(lookup);
    }
    
    private String lookupString(Path p) {
        
        // Only the parent part is normalized; the last element comes from the original path, so a
        // trailing ".." is kept as it is.
        Path norm = p.normalize();

        Path fName = p.getFileName();
        String fileName = "";
        if(fName != null) {
            fileName = fName.toString();
        }

        int elements = p.getNameCount();
        // An empty path or a bare root yields "", which both callers treat as not matched.
        if(elements == 0) {
            return "";
        }
        
        String lookup;
        if(elements > 1) {
            String subs = p.subpath(0, elements - 1).normalize().toString();
            // For /usr/local this gives "usr/local" on Unix, which matches no entry, so only
            // top-level names like "usr" can match the single-name sets.
            lookup = subs + File.separator + fileName;
        } else {
            lookup = fileName;
        }
        // All entries are lower case and matching ignores case, so "Program Files" matches
        // "program files".
        return lookup.toLowerCase();
        
    }
    
    private void populateWindows() {
        
        sysfolders.add("windows");
        sysfolders.add("windows.old");
        sysfolders.add("config.msi");
        sysfolders.add("$recycle.bin");
        sysfolders.add("intel");
        
        sysfolders.add("program files");
        sysfolders.add("program files (x86)");
        sysfolders.add("recovery");
        sysfolders.add("system volume information");
        
    }
    
    private void populateOSX() {
        sysfolders.add("system");
        sysfolders.add("applications");
        sysfolders.add("developer");
        sysfolders.add("network");
        sysfolders.add("bin");
        sysfolders.add("etc");
        sysfolders.add("dev");
        sysfolders.add("usr");
        sysfolders.add("sbin");
        sysfolders.add("private");
        sysfolders.add("library");
        
        // Volumes is skipped outright rather than flagged, so mounted drives are not walked.
        alwaysIgnoreFolders.add("volumes");

    }
    
    private void populateLinux() {
        /*
        bin - folder for binaries
        boot - boot loader files
        etc - system-wide config files
        lib - shared libraries and kernel modules
        mnt - temporary mount points
        opt - optional applications
        proc - current state of running processes
        run - temporary filesystem since the last real boot
        sbin - binaries that are used to boot and run linux
        srv - specific services' data
        sys - information about system devices and drivers
        tmp - temporary folder
        var - files created during operation of linux, which change rapidly over time
        */
        alwaysIgnoreFolders.add("bin");
        // These entries go to the skip set and are not flagged as system folders; the two sets are
        // checked separately.
        alwaysIgnoreFolders.add("boot");
        
        sysfolders.add("snap");
        sysfolders.add("etc");
        sysfolders.add("dev");
        sysfolders.add("lib");
        sysfolders.add("lib64");
        sysfolders.add("media");
        sysfolders.add("mnt");
        sysfolders.add("opt");
        alwaysIgnoreFolders.add("proc");
        alwaysIgnoreFolders.add("run");
        alwaysIgnoreFolders.add("sbin");
        sysfolders.add("srv");
        sysfolders.add("sys");
        sysfolders.add("tmp");
        sysfolders.add("usr");
        sysfolders.add("var");
    }
    
}
