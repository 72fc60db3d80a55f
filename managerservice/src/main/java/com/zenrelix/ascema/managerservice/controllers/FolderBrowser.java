/*
 * Lists folders of the default file system for a web view: an empty path yields the readable
 * roots, and any other path yields its readable, non-hidden subfolders. Each folder becomes a
 * WebFolder, and when the browser was built with extensions, createFolder also fills it with the
 * matching files in that folder. Extensions are normalized once in the constructor and only read
 * afterwards, and returnFiles fixes per instance whether files are gathered.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.managerdomain.web.WebFile;
import com.zenrelix.ascema.managerdomain.web.WebFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

//browses folders; when constructed with a list of extensions, each folder also
//lists the files in it that match one of those extensions

public class FolderBrowser {
    private final List<String> extensions;
    private final boolean returnFiles;
    
    /**
     * Strips every character that is not an ASCII letter or digit and lowercases the rest, so
     * ".TXT" and "txt" both become "txt", which is later matched against the end of a lowercased
     * path.
     */
    public FolderBrowser(List<String> extensionslist) {        
        extensions = new ArrayList<>();        
        for (String ext : extensionslist) { 
            extensions.add(ext.replaceAll("[^a-zA-Z0-9]","").toLowerCase());
        }
        returnFiles=true;        
    }
    
    //just read folders
    public FolderBrowser() {
        returnFiles=false;
        extensions = Collections.emptyList();                
    }
    
    public List<WebFolder> browse (String path) {
        // Whitespace-only paths count as empty and also return the roots.
        if (path.trim().equals("")) {
            return getRoots();
        } else {
            return getSubDirs(path);
        }
    }
    
    private List<WebFolder> getRoots()  {
        List<WebFolder> subDirs = new ArrayList<>();
        Iterable<Path> roots = FileSystems.getDefault().getRootDirectories();
        for (Path p : roots) {            
            if (Files.isReadable(p)) {
                subDirs.add(createFolder(p, true));
            } else {
                Logger.getLogger(FolderBrowser.class.getName()).log(Level.WARNING, 
                        "Root is NOT readable: {0} ", p);                           
            }
        }
        return subDirs;
    }
    
    private WebFolder createFolder(Path p, boolean rootfolder) {
        String absolutePath = p.toAbsolutePath().toString();
        String name;
        // For a root such as / the last name element is null, so the absolute path serves as the
        // name.
        if (rootfolder) {
            name = absolutePath;
        } else {
            name = p.getFileName().toString();
        }
        WebFolder ret = new WebFolder(name, absolutePath);
        if (returnFiles) {
            populateFiles(p, ret);
        }
        return ret;        
    }
    
    private List<WebFolder> getSubDirs(String pathStr) {       
        Path path = FileSystems.getDefault().getPath(pathStr);
        List<WebFolder> subDirs = new ArrayList<>();
        // Any failure, such as a missing or unreadable path, is logged, and the folders gathered
        // up to that point are returned, possibly none.
        try(DirectoryStream<Path> ds = Files.newDirectoryStream(path, new DirectoriesFilter())) {
            for(Path p: ds) {
                subDirs.add(createFolder(p, false));                    
            }            
        } catch(Exception ex) {
            Logger.getLogger(FolderBrowser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return subDirs;     
    }
    
    private void populateFiles (Path path, WebFolder wf) {
        List<WebFile> ret = new ArrayList<>();
        File f = path.toFile();
        // A non-directory path leaves setFiles uncalled on the folder.
        if (!f.isDirectory()) {
            return;            
        }        
        // Subdirectories are excluded even when their names end with an extension.
        File [] files  = f.listFiles((File pathname) -> {
            if (pathname.isDirectory()) {
                return false;
            }
            String lcPath = pathname.getAbsolutePath().toLowerCase();
            if (extensions.stream().anyMatch((ext) -> (lcPath.endsWith(ext)))) {
                return true;
            } 
            return false;
        });
        for (File found : files) {
            Path foundpath = found.toPath();
            String name = foundpath.getFileName().toString();
            String absolutePath = foundpath.toAbsolutePath().toString();
            WebFile webfile =new WebFile(absolutePath, name);
            ret.add(webfile);            
        }
        // Sets the array even when no file matched, giving an empty array rather than leaving the
        // files unset.
        wf.setFiles(ret.toArray(new WebFile[0]));        
    }   
    
    

    private static class DirectoriesFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept (Path entry) throws IOException {
            // Entries must be readable, non-hidden directories; isHidden runs last, so its
            // attribute lookup happens only for readable directories.
            return Files.isDirectory(entry) && Files.isReadable(entry) && !isHidden(entry);     
        }
        boolean isHidden(Path entry) {
            try {
                // The dos:hidden attribute exists only on DOS-style file systems; elsewhere the
                // lookup fails, or the view is missing, and the entry is treated as visible.
                return (boolean) Files.getAttribute(entry, "dos:hidden");
            } catch (IOException | UnsupportedOperationException ex) {
                // Each failed lookup is logged at SEVERE before the entry is counted as visible.
                Logger.getLogger(FolderBrowser.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }            
        }
    };
}
