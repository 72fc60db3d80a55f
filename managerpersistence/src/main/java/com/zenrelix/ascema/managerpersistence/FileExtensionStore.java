/*
 * Keeps named file extension lists in a repository keyed by display name, and seeds the built-in
 * lists from BuiltinDisplayExtensionLists when the bean starts. Creation refuses a name already
 * stored, updates merge into the stored entry, and getAddedExtensions separates added lists from
 * built-in ones by name.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.FileExtension;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FileExtensionStore {
    @Autowired
    IFileExtensionRepository repo;
    
    /**
     * Runs once after the repository is injected, which seeding needs.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        init();
    }
    
    private void init() {
        populateBuiltInExtensions();
    }
    
    /**
     * The display name is the repository id, so this is a primary-key lookup.
     */
    public Optional<FileExtension> getByName(String name) {
        return repo.findById(name);
    }
    
    public boolean fileExtensionNameExists(String name) {
        return getByName(name).isPresent();
    }
    
    /**
     * Throws instead of overwriting when the name is taken; otherwise saves and returns the new
     * entity.
     */
    public FileExtension createFileExtension(String name, SortedSet<String> extensions) throws FileExtensionExistsException {
        if(fileExtensionNameExists(name))
            throw new FileExtensionExistsException(name + " already exists");
        
        FileExtension extension = new FileExtension(name, extensions);
        repo.save(extension);
        return extension;
    }
    
    /**
     * Loads the stored entry by the incoming display name, applies FileExtension.update to it and
     * saves it in one transaction; returns false and saves nothing when no entry has that name.
     */
    @Transactional
    public boolean updateFileExtension(FileExtension ext) {
        Optional<FileExtension> existingOpt = getByName(ext.getDisplayname());
        if(existingOpt.isPresent()) {
            FileExtension existing = existingOpt.get();
            existing.update(ext);
            repo.save(existing);
            return true;
        } 
        return false;
    }
    
    public List<FileExtension> getExtensions() {
        List<FileExtension> ret = new ArrayList<>();
        Iterator<FileExtension> iter = repo.findAll().iterator();
        iter.forEachRemaining(ret::add);
            
        return ret;
    }
        
    public List<FileExtension> getAddedExtensions() {
        List<FileExtension> ret = new ArrayList<>();
        // Built-ins are matched by display name only, so a built-in list whose extensions were
        // edited is still left out.
        Set<String> builtIn = Arrays.asList(BuiltinDisplayExtensionLists.getAll()).stream().map(a -> a.getDisplayname()).collect(Collectors.toSet());
        
        Iterator<FileExtension> iter = repo.findAll().iterator();
        iter.forEachRemaining(a -> {
            if(!builtIn.contains(a.getDisplayname()))
                ret.add(a);
        });
            
        return ret;
    }
    
    public void deleteExtension(FileExtension ext) {
        repo.delete(ext);
    }
    
    private void populateBuiltInExtensions() {
        // Only names missing from the repository are created, so stored built-ins, edited ones
        // included, are left as they are on every start; the INFO message is logged once when at
        // least one was created.
        boolean changed = false;
        for(FileExtension ext : BuiltinDisplayExtensionLists.getAll()) {
            try {
                if(!fileExtensionNameExists(ext.getDisplayname())) {
                    createFileExtension(ext.getDisplayname(), ext.getExtensions());
                    changed = true;
                }
            } catch (FileExtensionExistsException ex) {
                Logger.getLogger(FileExtensionStore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if(changed)
            Logger.getLogger(FileExtensionStore.class.getName()).log(Level.INFO, "Created Default File Extensions");
        
    }
}
