/*
 * Persists one search state per id as a Java-serialized file in the pause-resume working folder,
 * with the id itself as the file name. set replaces the file, get reads it back, empty deletes it
 * and list returns the names of the files present. Every public method is synchronized on the
 * store instance. Read and write failures are logged and turned into a missing state rather than
 * thrown.
 */
package com.zenrelix.ascema.agent.jobrunner.pauseresume;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchState;
import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

public class PauseResumeFileStore {
    private static final Logger LOG = Logger.getLogger(PauseResumeFileStore.class.getName());
    private final File folder = new File(WorkingFolder.getPauseResumeFolder());
    
    public PauseResumeFileStore() {
    }
    
    public synchronized void empty(String taskId) {        
        // Deleting a file that is not there does nothing, so calling this twice for one id is
        // harmless.
        Path filePath = Paths.get(folder.getAbsolutePath(),  taskId);
        File f = filePath.toFile();
        if(f.exists())
            f.delete();
    }
    
    public synchronized List<String> list() {
        List<String> ret = new ArrayList<>();
        // A folder that has not been created yet yields an empty list rather than an error.
        if(folder.exists()) {
            for(File f : folder.listFiles()) {
                ret.add(f.getName());
            }
        }
        return ret;
    }
    
    public synchronized void set(String templateId, SearchState scan) {
        Path filePath = Paths.get(folder.getAbsolutePath(), templateId);
        File existing = filePath.toFile();
        // The old file is removed before writing. If the write then fails, encodeToFile deletes
        // the partial file, so the id is left with no saved state at all.
        if(existing.exists()) {
            existing.delete();
        }
        encodeToFile(scan, filePath);
    }
    
    public synchronized Optional<SearchState> get(String templateId) {
        Path filePath = Paths.get(folder.getAbsolutePath(), templateId);
        // decode returns null for a missing, unreadable or corrupt file, and each of these maps to
        // an empty Optional.
        SearchState ret = decode(filePath);
        if(ret == null)
            return Optional.empty();
        
        return Optional.of(ret);
    }
    
  private void encodeToFile(SearchState scan, Path filePath) {
        // With append set to false any earlier content is truncated, so the file holds exactly one
        // serialized state.
        try (FileOutputStream fout = new FileOutputStream(filePath.toFile(), false)) {   
            byte[] data = SerializationUtils.serialize(scan);      
            fout.write(data);
            fout.flush();
        } catch (IOException ex) {
            Logger.getLogger(PauseResumeFileStore.class.getName()).log(Level.WARNING, ex.getMessage());
            LOG.warning("Corrupted pause resume store when saving - cleaning out");
            File f = filePath.toFile();
            if(f.exists())
                f.delete();
        }
    } 

    /**
     * Only a SerializationException deletes the file. A missing file, or a plain IOException,
     * leaves the disk untouched and just returns null.
     */
    private SearchState decode(Path filePath) {
        try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
            return SerializationUtils.deserialize(fis.readAllBytes());
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PauseResumeFileStore.class.getName()).log(Level.INFO, "No pause resume store");
        } catch (IOException ex) {
            Logger.getLogger(PauseResumeFileStore.class.getName()).log(Level.WARNING, ex.getMessage());
        } catch (SerializationException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            LOG.warning("Corrupted pause resume store when loading - cleaning out");
            File f = filePath.toFile();
            if(f.exists())
                f.delete();
        }
        return null;
    }

    
}
