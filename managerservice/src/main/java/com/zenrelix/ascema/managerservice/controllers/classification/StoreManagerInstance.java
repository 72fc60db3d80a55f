/*
 * Process-wide holder of one StoreManager rooted at the classification working folder, shared by
 * the classification beans.
 */
package com.zenrelix.ascema.managerservice.controllers.classification;

import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.nio.file.Paths;

public class StoreManagerInstance {

    private final StoreManager mgr;
    
    /**
     * The JVM initializes this nested class on the first getInstance call, so the instance is
     * built lazily and only once.
     */
    private static class SingletonHolder {

        public static final StoreManagerInstance INSTANCE = new StoreManagerInstance();
    }

    public static StoreManagerInstance getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public StoreManagerInstance() {
        String folder = WorkingFolder.getClassificationFolder();
        mgr = new StoreManager(Paths.get(folder));
    }

    public StoreManager getMgr() {
        return mgr;
    }
    
}
