package com.zenrelix.ascema.core.settings;

import java.io.File;

/**
 * The folder of the agent's embedded database: the db folder under the working folder, or the
 * folder given by the DB_FOLDER setting (e.g. to keep the caches on another disk).
 */
public class DBFolder {

    public static String getDbFolderOrOverride() {
        String override = SettingsFile.getInstance().getDbFolderOverride();
        // Empty means the DB_FOLDER setting is not set.
        if (override.isEmpty()) {
            return WorkingFolder.getSubFolder("db");
        }
        File f = new File(override);
        if (!f.exists()) {
            // Creates any missing parents too, so a path given by hand on a new disk can be used
            // at once.
            f.mkdirs();
        }
        return override;
    }
}
