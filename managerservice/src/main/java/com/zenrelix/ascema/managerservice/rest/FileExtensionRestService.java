/*
 * Serves create, read, update and delete for named file-extension groups under /api/fileexts,
 * converting between the stored FileExtension and the web WebFileExtension, which holds a name and
 * an array of extensions. Incoming groups arrive as JSON in the extension request parameter and
 * are parsed by the Gson editor registered in initBinder. Every write rebuilds the extension set
 * as a TreeSet before passing it to FileExtensionStore.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managerdomain.domain.FileExtension;
import com.zenrelix.ascema.managerdomain.web.WebFileExtension;
import com.zenrelix.ascema.managerpersistence.FileExtensionExistsException;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/fileexts")
public class FileExtensionRestService {
    @Autowired
    private FileExtensionStore controller;
    
    @RequestMapping("all")
    public List<WebFileExtension> getAll() {
        List<WebFileExtension> ret = new ArrayList<>();
        for (FileExtension ex : controller.getExtensions()) {
            // The stored set is copied into an array in the set's iteration order, and the display
            // name becomes the web name.
            String[] arr = ex.getExtensions().toArray(new String[0]);
            ret.add(new WebFileExtension(ex.getDisplayname(), arr));
        }
        return ret;
    }
    
    @PostMapping("/create")
    public ResponseEntity<Boolean> create(@RequestParam("extension") WebFileExtension ext) {
        try {
            // The TreeSet sorts the submitted extensions and removes duplicates, so
            // ["txt","doc","txt"] is stored as {doc, txt}.
            controller.createFileExtension(ext.getName(), new TreeSet<>(Arrays.asList(ext.getExtensions())));
            return new ResponseEntity(Boolean.valueOf(true), HttpStatus.OK);
        } catch (FileExtensionExistsException ex) {
            Logger.getLogger(FileExtensionRestService.class.getName()).log(Level.SEVERE, null, ex);
            return new ResponseEntity(Boolean.valueOf(false), HttpStatus.CONFLICT);
        }
    }
    
    @PostMapping("/update")
    public ResponseEntity<Boolean> update(@RequestParam("extension") WebFileExtension ext) {
        Set<String> extensions = new TreeSet<>();
        // Update and delete rebuild the same sorted set and always answer 200 with true. The store
        // decides what happens to an unknown name.
        extensions.addAll(Arrays.asList(ext.getExtensions()));
        controller.updateFileExtension(new FileExtension(ext.getName(), extensions));
        return new ResponseEntity(Boolean.valueOf(true), HttpStatus.OK);
    }
    
    @PostMapping("/delete")
    public ResponseEntity<Boolean> delete(@RequestParam("extension") WebFileExtension ext) {
        Set<String> extensions = new TreeSet<>();
        extensions.addAll(Arrays.asList(ext.getExtensions()));
        controller.deleteExtension(new FileExtension(ext.getName(), extensions));
        return new ResponseEntity(Boolean.valueOf(true), HttpStatus.OK);
    }
    
    @RequestMapping("/get/{name}")
    public ResponseEntity<WebFileExtension> getByName(@PathVariable("name") String name) {
        Optional<FileExtension> extOpt = controller.getByName(name);
        if (extOpt.isPresent()) {
            FileExtension ext = extOpt.get();
            // A found group is returned in web form; an unknown name gives 404 with no body.
            return new ResponseEntity(new WebFileExtension(ext.getDisplayname(), ext.getExtensions().toArray(new String[0])), HttpStatus.OK);
        }
        return ResponseEntity.notFound().build();
    }
    
    @RequestMapping("/exists/{name}")
    public boolean exists(@PathVariable("name") String name) {
        return controller.fileExtensionNameExists(name);
    }
    
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        // Turns the extension parameter's JSON text into a WebFileExtension for create, update and
        // delete. Empty text makes Gson return null.
        dataBinder.registerCustomEditor(WebFileExtension.class, new PropertyEditorSupport() {
            Object value;
            
            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebFileExtension.class);
            }
        });
        
    }
}
