/*
 * Saves and loads a map of search states, keyed by string, as one Kryo-encoded file in the
 * pause/resume working folder. set replaces the file, get reads it back, and empty deletes
 * everything in the folder. Synchronized methods keep one instance's reads, writes and wipes from
 * overlapping. Read failures give an empty map instead of an exception, and a failed write clears
 * the folder.
 */
package com.zenrelix.ascema.agent.jobrunner.pauseresume;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.zenrelix.ascema.core.jobrunner.pauseresume.ProgressAccumulator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchState;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * The search pause resume state is stored in this store.
 *
 */
public class PauseResumeStore {

    /**
     * Kryo instances are not thread-safe, so each thread gets its own, all configured the same
     * way.
     */
    private static final ThreadLocal<Kryo> kryos = new ThreadLocal<Kryo>()
    {

        @Override
        protected Kryo initialValue()
        {
            Kryo kryo = new Kryo();
            // CompatibleFieldSerializer writes field names, so a stored file can still be read
            // after the classes gain or lose fields.
            kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
            // Classes reachable from the map that are not registered below are still written, with
            // their class names.
            kryo.setRegistrationRequired(false);
            // Objects shared within the map, or forming cycles, are written once and come back
            // shared.
            kryo.setReferences(true);
            kryo.register(SearchState.class);
            kryo.register(ProgressAccumulator.class);
            kryo.register(SearchFolderState.class);
            kryo.register(TopLevel.class);
            kryo.register(HashMap.class);

            return kryo;
        }

    };
    private static final Logger LOG = Logger.getLogger(PauseResumeStore.class.getName());

    private final File folder;
    private final Path filePath;

    public PauseResumeStore() {
        folder = new File(WorkingFolder.getPauseResumeFolder());
        // The whole map lives in a single file named store inside the folder.
        filePath = Paths.get(folder.getAbsolutePath(), "store");
    }

    /**
     * Removes every file in the folder, not only the store file; an IOException is logged and not
     * rethrown.
     */
    public synchronized void empty() {
        try {
            FileUtils.cleanDirectory(folder);
        } catch (IOException ex) {
            Logger.getLogger(PauseResumeStore.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Never returns null: a missing folder, a missing or unreadable file, or a stored null all
     * give a new empty map.
     */
    public synchronized Map<String, SearchState> get() {
        try {
            if (folder.exists()) {
                Map<String, SearchState> ret = decode();
                if (ret != null) {
                    return ret;
                }
            }
        } catch (KryoException ex) {
            LOG.warning("Corrupted pause resume store - cleaning out");
            empty();
        }
        return new HashMap<>();
    }

    /**
     * Checks the store file itself, not the folder.
     */
    public synchronized boolean exists() {
        return filePath.toFile().exists();
    }

    /**
     * The result of the delete is ignored; the write below truncates the file anyway.
     */
    public synchronized void set(Map<String, SearchState> scan) {
        File existing = filePath.toFile();
        if (existing.exists()) {
            existing.delete();
        }
        encodeToFile(scan);
    }

    private void encodeToFile(Map<String, SearchState> scan) {

        try (FileOutputStream fout = new FileOutputStream(filePath.toFile(), false);
                Output oos = new Output(fout)) {
            // Recording the concrete class lets decode rebuild the map without being told its
            // type.
            kryos.get().writeClassAndObject(oos, scan);
            oos.flush();
        } catch (IOException | KryoException ex) {
            Logger.getLogger(PauseResumeStore.class.getName()).log(Level.WARNING, ex.getMessage());
            LOG.warning("Corrupted pause resume store when saving - cleaning out");
            // Wiping the folder keeps a partly written file from being read later.
            empty();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, SearchState> decode() {
        try (FileInputStream fis = new FileInputStream(filePath.toFile());
                Input in = new Input(fis)) {
            return (Map<String, SearchState>) kryos.get().readClassAndObject(in);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PauseResumeStore.class.getName()).log(Level.INFO, "No pause resume store");
        } catch (IOException | KryoException ex) {
            Logger.getLogger(PauseResumeStore.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        return new HashMap<>();
    }
}
