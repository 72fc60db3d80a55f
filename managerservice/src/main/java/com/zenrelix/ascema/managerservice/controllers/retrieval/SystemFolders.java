package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.managercore.settings.Platform;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to check if a file or folder is a system folder.
 * 
 */
public class SystemFolders {
    private final Set<String> sysfolders = new HashSet<>();
    private static final Logger LOG = Logger.getLogger(SystemFolders.class.getName());
    
    /**
     * Internal class to create an instance of a singleton.
     */
    private static class SingletonHolder { 
            public static final SystemFolders INSTANCE = new SystemFolders();
    }

    /**
     * Get singleton instance.
     * @return 
     */
    public static SystemFolders getInstance() {
            return SingletonHolder.INSTANCE;
    }
    
    /**
     * Constructor.
     */
    private SystemFolders() {
        // The set is filled once in the constructor and never changed afterwards, so concurrent
        // reads through the singleton see a fixed set.
        Platform platform = Platform.getPlatform();
        switch (platform) {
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
                Logger.getLogger(SystemFolders.class.getName()).log(Level.SEVERE, "Platform not supported! {0}", platform);
                // An unrecognised platform makes construction fail, and then every call to
                // getInstance fails too, because the holder class cannot initialise.
                throw new RuntimeException("Unsupported platform");
        }
    }
    
    /**
     * Check if path is a hidden folder.
     * 
     * @param p
     * @return 
     */
    public boolean isHidden(Path p) {
        Path root = p.getRoot();
        // Each prefix of the path is checked from the root down, so a file inside a hidden or
        // dot-named folder counts as hidden. For example, /a/.b/c checks /a, then /a/.b, and
        // returns true there.
        for (int i = 1; i<=p.getNameCount(); i++) {
            Path part = root.resolve(p.subpath(0, i));
            if (partIsHidden(part))
                return true;
        }
        return false;
    }
    
    /**
     * Check if part of the path is hidden. If it is a root directory
     * e.g. C: and is reported as hidden, it is not treated as hidden.
     * 
     * @param p
     * @return 
     */
    private boolean partIsHidden(Path p) {
        if (p == null) {
            return false;
        }
        boolean isHidden = p.toFile().isHidden();
        // Root directories such as C: can report themselves as hidden, so roots are excluded from
        // the attribute check.
        if (isHidden && isRoot(p.toFile())) {
            isHidden = false;
        }   
        if (!isHidden) {
            // A name starting with a dot counts as hidden whatever the file system attribute says.
            Path dir = p.getName(p.getNameCount()-1);
            isHidden = dir.toString().startsWith(".");
        }
        return isHidden;
    }
    
    /**
     * Check if file is a root directory
     * 
     * @param file
     * @return 
     */
    private boolean isRoot(File file) {
        File[] roots = File.listRoots();
        for (File root: roots) {
            if (file.equals(root))
                return true;
        }
        return false;
    }
    
    /**
     * Check if system folder
     * @param p
     * @return 
     */
    public boolean isSystemFolder(Path p) {
        return isSystemFolder(p.toString());
    }
    
    /**
     * Check if system folder
     * @param p
     * @return 
     */
    public boolean isSystemFolder(String p) {
        String tocheck = p.toLowerCase();
        // The match is a plain lowercase string prefix test, not a path-component test, so /usr
        // also matches /usrdata and /binx. The input is lowercased so that it matches the entries,
        // which are all stored in lowercase.
        return sysfolders.stream().anyMatch((s) -> (tocheck.startsWith(s)));
    }
    
    /**
     * Populate windows system folders  
     */
    private void populateWindows() {
        String windir = System.getenv("windir");
        if (windir != null)
            sysfolders.add(windir.toLowerCase());
        String progfiles = System.getenv("ProgramFiles");
        if (progfiles != null)
            sysfolders.add(progfiles.toLowerCase());
        String progfiles2 = System.getenv("ProgramFiles(x86)");
        if (progfiles2 != null)
            sysfolders.add(progfiles2.toLowerCase());
        
        String sysdrive = System.getenv("SystemDrive");
        // If SystemDrive is unset, only the folders taken from environment variables above are
        // registered.
        if (sysdrive == null) {
            LOG.warning("SystemDrive not set");
            return;
        }
        // A separator is appended so that the entries below are folders directly under the system
        // drive root.
        sysdrive = sysdrive.toLowerCase() + File.separator;
        //old windows install folder
        sysfolders.add(sysdrive + "windows.old");
        sysfolders.add(sysdrive + "config.msi");
        sysfolders.add(sysdrive + "$recycle.bin");
        sysfolders.add(sysdrive + "intel");
        //used for laptops to reinstall windows to factory condition
        sysfolders.add(sysdrive + "drivers");
        sysfolders.add(sysdrive + "recovery");
        sysfolders.add(sysdrive + "system volume information");        
    }

    /**
     * Populate mac os system folders.
     */
    private void populateOSX() {
        sysfolders.add("/system");
        sysfolders.add("/applications");
        sysfolders.add("/developer");
        sysfolders.add("/network");
        sysfolders.add("/bin");
        sysfolders.add("/etc");
        sysfolders.add("/dev");
        sysfolders.add("/usr");
        sysfolders.add("/sbin");
        sysfolders.add("/private");
        sysfolders.add("/library");
    }

    /**
     * Populate linux system folders
     */
    private void populateLinux() {
        sysfolders.add("/bin");
        sysfolders.add("/boot");
        sysfolders.add("/etc");
        sysfolders.add("/dev");
        sysfolders.add("/lib");
        sysfolders.add("/lib64");
        sysfolders.add("/opt");
        sysfolders.add("/proc");
        sysfolders.add("/run");
        sysfolders.add("/sbin");
        sysfolders.add("/svr");
        sysfolders.add("/sys");
        sysfolders.add("/tmp");
        sysfolders.add("/usr");
        sysfolders.add("/var");
    }
}
