/*
 * Runs a one-time startup migration in its constructor: while the settings flag for it is unset,
 * each crawler cache is emptied, and the flag is then set so later starts skip the work.
 */
package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.core.settings.SettingsFile;

import java.util.logging.Logger;

public class Migration {

    private static final Logger LOG = Logger.getLogger(Migration.class.getName());

    public Migration() {

        SettingsFile settings = SettingsFile.getInstance();

        // clear caches for release (v5.10)
        if (!settings.getMigrated510()) {
            LOG.info("Clear caches for 5.10 migration");

            // Fetching each cache through the manager creates and vacuums it first if it has not
            // been opened yet.
            CacheManager caches = CacheManager.getInstance();

            // clear every crawler cache
            caches.getConfluenceCache().clearForTesting();
            caches.getGMail().clearForTesting();
            caches.getGoogleCache().clearForTesting();
            caches.getJiraCache().clearForTesting();
            caches.getLocalFileCache().clearForTesting();
            caches.getO365FileCache().clearForTesting();

            // Set only after every clear returns, so an exception part-way leaves it unset and all
            // clears run again on the next start.
            settings.setMigrated510(Boolean.TRUE);
        }
    }

}
