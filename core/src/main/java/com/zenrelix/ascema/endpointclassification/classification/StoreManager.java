package com.zenrelix.ascema.endpointclassification.classification;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The saved classification (in the given folder, the classification folder of the working
 * folder) and a working copy that training changes until it is saved or its changes discarded.
 * Callers that read and change the stores hold this object's lock; the saved store is replaced,
 * never changed, so it can be read without it.
 */
public class StoreManager {

    private static final Logger LOG = Logger.getLogger(StoreManager.class.getName());

    private final Path folder;
    /**
     * Volatile so getMasterStore can read it without the lock. It is only ever replaced by a new
     * Store, never changed in place.
     */
    private volatile Store master;
    /**
     * Read and replaced only under this object's lock.
     */
    private Store working;

    public StoreManager(Path folder) {
        this.folder = folder;
        Classification saved;
        try {
            // Gson reports malformed JSON with unchecked exceptions, hence RuntimeException too.
            // On any failure the manager starts with an empty classification instead of failing.
            saved = Classification.read(folder);
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "Cannot read the classification model in " + folder, ex);
            saved = new Classification();
        }
        master = new Store(saved);
        // The working copy has its own templates, so editing it leaves the saved store as it is.
        working = new Store(saved.copy());
    }

    public Store getMasterStore() {
        return master;
    }

    public synchronized Store getWorkingStore() {
        return working;
    }

    /**
     * Makes the (trained) classification the working copy.
     */
    public synchronized void setWorking(Classification classification) {
        working = new Store(classification);
    }

    /**
     * Saves the working copy, time-stamped now.
     */
    public synchronized void save() throws IOException {
        // The working copy is copied so later training of it cannot reach the saved store.
        Classification c = working.classification().copy();
        c.write(folder, Instant.now().getEpochSecond());
        // The saved store is replaced only after both files are written. If write throws, the old
        // one stays.
        master = new Store(c);
    }

    public synchronized void discardChanges() {
        working = new Store(master.classification().copy());
    }

    /**
     * Deletes a class from the saved classification (saving it anew) and from the working copy.
     *
     * @return false when the saved classification has no class of that name
     */
    public synchronized boolean delete(String name) throws IOException {
        Classification c = master.classification().copy();
        if (!c.remove(name)) {
            return false;
        }
        // The model is trained again without the class before saving, so the saved model no longer
        // predicts it.
        c.train();
        c.write(folder, Instant.now().getEpochSecond());
        master = new Store(c);
        Classification w = working.classification().copy();
        // The working copy is retrained only when it had the class too. Otherwise it is kept with
        // its unsaved changes.
        if (w.remove(name)) {
            w.train();
            working = new Store(w);
        }
        return true;
    }
}
