package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The document classification model the manager last sent, kept in the "classification" folder
 * of the working folder so it outlives the agent. Deleting that folder makes the manager send its
 * model again.
 *
 * <p>The model's time stamp is the time, in seconds since the epoch, the agent received it: the
 * manager sends a model built after that.
 *
 * <p><strong>This is a singleton.</strong>
 */
public class ClassificationLookup {

    private static final Logger LOG = Logger.getLogger(ClassificationLookup.class.getName());

    static final String FOLDER = "classification";
    static final String MODEL_FILE = "model.bin";

    private final Path modelFile;

    private static class SingletonHolder {

        public static final ClassificationLookup INSTANCE = new ClassificationLookup();
    }

    public static ClassificationLookup getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClassificationLookup() {
        // The path is worked out once, when getInstance is first called, so the working folder
        // read then is used for the rest of the run.
        modelFile = Paths.get(WorkingFolder.getWorkingFolder(), FOLDER, MODEL_FILE);
    }

    /**
     * @return 0 when the agent holds no model
     */
    public synchronized long getStoreTimestamp() {
        File f = modelFile.toFile();
        // lastModified is in milliseconds and is cut down to whole seconds, e.g. 5250 ms gives 5.
        // A file that goes away between the two calls also gives 0, because lastModified returns 0
        // for a missing file.
        return f.exists() ? f.lastModified() / 1000 : 0;
    }

    /**
     * Keeps the model in place of the one held. It is written beside the old one first, so a
     * failed write leaves the old one whole.
     */
    public synchronized void replaceStore(byte[] model) {
        try {
            Files.createDirectories(modelFile.getParent());
            Path tmp = modelFile.resolveSibling(MODEL_FILE + ".new");
            Files.write(tmp, model);
            // Without REPLACE_EXISTING this move would fail whenever a model is already held.
            Files.move(tmp, modelFile, StandardCopyOption.REPLACE_EXISTING);
            LOG.log(Level.INFO, "Classification model replaced, {0} bytes", model.length);
        } catch (IOException ex) {
            // A failure is only logged and the caller is not told. The time stamp stays that of
            // the model held before, or 0 if there was none.
            LOG.log(Level.WARNING, "Cannot keep the classification model: {0}", ex.getMessage());
        }
    }
}
