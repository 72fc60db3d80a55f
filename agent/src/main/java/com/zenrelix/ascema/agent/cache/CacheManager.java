/*
 * Gives the agent one lazily created instance of each crawler cache and undo store, and prunes the
 * embedded Derby database when it grows past the configured size. Getters are synchronized on the
 * manager, create their store on the first call and return that same object afterwards; cache
 * getters also vacuum a new cache once. trimDbSize reads table sizes, picks the largest non-index
 * table, maps its name back to a cache through getCacheFromName and deletes that cache's rows from
 * within an hour of its oldest timestamp. stop shuts down the single-thread scheduler.
 */
package com.zenrelix.ascema.agent.cache;

import com.zenrelix.ascema.agent.filesystem.cache.FileInfoCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleMailCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.persist.DerbyDbManager;
import com.zenrelix.ascema.persist.DerbyDbStoreStats;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {

    private static final Logger LOG = Logger.getLogger(CacheManager.class.getName());

    /**
     * stop uses shutdownNow, which interrupts a running task and drops queued ones.
     */
    protected final ScheduledExecutorService executor;

    private FileInfoCache localFileCache;
    private AlfrescoFileCache alfcache;
    private O365FileCache o365FileCache;
    private GoogleFileCache googleCache;
    private GoogleMailCache gmailCache;
    private ConfluenceCache confluencecache;
    private JiraCache jiracache;
    private ConfluencePermissionsUndoStore confluencePermissionsUndoStore;
    private GooglePermissionsUndoStore googlePermissionsUndoStore;
    private SimpleUndoStore simpleUndoStore;
    private ActionsPerformedStore actionsPerformedStore;
    private O365PermissionUndoStore o365PermissionsUndoStore;

    /**
     * The JVM initialises INSTANCE on the first getInstance call, once, without explicit locking;
     * the constructor is still public, so new CacheManager() yields a separate manager with its
     * own caches and executor.
     */
    private static class SingletonHolder {

        public static CacheManager INSTANCE = new CacheManager();
    }

    public static CacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public CacheManager() {

        localFileCache = null;
        alfcache = null;
        o365FileCache = null;
        googleCache = null;
        gmailCache = null;
        confluencecache = null;
        jiracache = null;

        confluencePermissionsUndoStore = null;
        googlePermissionsUndoStore = null;
        simpleUndoStore = null;
        actionsPerformedStore = null;
        o365PermissionsUndoStore = null;

        executor = Executors.newSingleThreadScheduledExecutor();
    }

    public void stop() {
        executor.shutdownNow();
    }

    /**
     * Synchronized so two threads asking at once cannot both create and vacuum a cache; every
     * getter shares the manager's lock, so a slow first vacuum delays all other getters.
     */
    public synchronized GoogleFileCache getGoogleCache() {
        if (googleCache == null) {
            googleCache = new GoogleFileCache();
            googleCache.vacuum();
        }
        return googleCache;
    }

    public synchronized GoogleMailCache getGMail() {
        if (gmailCache == null) {
            // The same name, upper-cased, is what getCacheFromName maps back to this cache.
            gmailCache = new GoogleMailCache("mcache");
            gmailCache.vacuum();
        }
        return gmailCache;
    }

    public synchronized FileInfoCache getLocalFileCache() {
        if (localFileCache == null) {
            localFileCache = new FileInfoCache();
            localFileCache.vacuum();
        }
        return localFileCache;
    }

    // for testing purposes
    public synchronized FileInfoCache getLocalFileCacheForTesting() {
        if (localFileCache == null) {
            localFileCache = FileInfoCache.getCacheForTesting();
            localFileCache.vacuum();
        }
        return localFileCache;
    }

    public synchronized AlfrescoFileCache getAlfcache() {
        if (alfcache == null) {
            alfcache = new AlfrescoFileCache();
            alfcache.vacuum();
        }
        return alfcache;
    }

    public synchronized O365FileCache getO365FileCache() {
        if (o365FileCache == null) {
            o365FileCache = new O365FileCache();
            o365FileCache.vacuum();
        }
        return o365FileCache;
    }

    public synchronized ConfluenceCache getConfluenceCache() {
        if (confluencecache == null) {
            confluencecache = new ConfluenceCache();
            confluencecache.vacuum();
        }
        return confluencecache;
    }

    public synchronized JiraCache getJiraCache() {
        if (jiracache == null) {
            jiracache = new JiraCache();
            jiracache.vacuum();
        }
        return jiracache;
    }

    public synchronized GooglePermissionsUndoStore getGooglePermissionsUndoStore() {
        if (googlePermissionsUndoStore == null) {
            // Undo stores come from their own getStore factories and, unlike the caches, are not
            // vacuumed here.
            googlePermissionsUndoStore = GooglePermissionsUndoStore.getStore();
        }
        return googlePermissionsUndoStore;
    }

    public synchronized ConfluencePermissionsUndoStore getConfluencePermissionsUndoStore() {
        if (confluencePermissionsUndoStore == null) {
            confluencePermissionsUndoStore = ConfluencePermissionsUndoStore.getStore();
        }
        return confluencePermissionsUndoStore;
    }

    public synchronized SimpleUndoStore getSimpleUndoStore() {
        if (simpleUndoStore == null) {
            simpleUndoStore = SimpleUndoStore.getStore();
        }
        return simpleUndoStore;
    }

    public synchronized ActionsPerformedStore getActionsPerformedStore() {
        if (actionsPerformedStore == null) {
            actionsPerformedStore = ActionsPerformedStore.getStore();
        }
        return actionsPerformedStore;
    }

    public synchronized O365PermissionUndoStore getO365PermissionsUndoStore() {
        if (o365PermissionsUndoStore == null) {
            o365PermissionsUndoStore = O365PermissionUndoStore.getStore();
        }
        return o365PermissionsUndoStore;
    }

    /**
     * Sizes are compared in whole megabytes: the total in KB is divided by 1024 with truncation,
     * so 2047 KB counts as 1 MB. With a maximum of 500 and a total of 520, one table is pruned;
     * each call prunes at most one table, so getting under the limit can take several calls.
     */
    void trimDbSize() {

        long max = SettingsFile.getInstance().getCacheSizeMB();
        DerbyDbStoreStats stats = DerbyDbManager.getDerbyDbStoreStats();
        long total = stats.getTotalSizeInKB() / 1024L;

        if (total > max) {
            LOG.log(
                    Level.INFO,
                    "Cache size {0}MB is larger than maximum of {1}MB",
                    new Object[]{total, max}
            );

            DerbyDbStoreStats.DbStat largestTable = null;
            long maxTableSize = 0;

            // find the largest non-index table
            for (DerbyDbStoreStats.DbStat stat : stats.getStats()) {

                // Starting from zero with a strict comparison means an empty table is never
                // chosen, and among tables of equal size the first listed wins.
                if (!stat.isIndex && stat.sizeKb > maxTableSize) {
                    largestTable = stat;
                    maxTableSize = stat.sizeKb;
                }
            }

            if (largestTable != null) {
                LOG.log(Level.INFO, "trimming {0}", largestTable.name);
                // A table with no mapping in getCacheFromName gives null, and this call then
                // deletes nothing.
                IPrunableStore prunable = getCacheFromName(largestTable.name);
                if (prunable != null) {
                    // An empty store has no minimum timestamp and is left untouched.
                    Optional<LocalDateTime> opt = prunable.getMinTimestamp();
                    if (opt.isPresent()) {
                        LocalDateTime ldt = opt.get();
                        // With the oldest row stamped 09:15 the cutoff is 10:15, so every row
                        // older than 10:15 is deleted, which always includes the oldest rows.
                        ldt = ldt.plus(1, ChronoUnit.HOURS);
                        int rowsDeleted = prunable.deleteRowsOlderThan(ldt);
                        prunable.vacuum();
                        LOG.log(
                                Level.INFO,
                                "Deleted {0} rows older than {1}",
                                new Object[]{rowsDeleted, ldt}
                        );
                    }
                }
            }

        }
    }

    /**
     * Names are compared to upper-cased literals, the form in which Derby stores unquoted
     * identifiers; for example ccachecron becomes CCACHECRON and selects the local file cache. A
     * match calls the normal getter, which can create and vacuum the cache as a side effect.
     */
    private IPrunableStore getCacheFromName(String name) {

        if ("o365ccachecron".toUpperCase().equals(name)) {
            return getO365FileCache();
        }

        if ("ccachecron".toUpperCase().equals(name)) {
            return getLocalFileCache();
        }

        if ("atlccachecron".toUpperCase().equals(name)) {
            return getConfluenceCache();
        }

        if ("jiraccachecron".toUpperCase().equals(name)) {
            return getJiraCache();
        }

        if ("alfccachecron".toUpperCase().equals(name)) {
            return getAlfcache();
        }

        if ("googleccachecron".toUpperCase().equals(name)) {
            return getGoogleCache();
        }

        if ("mcache".toUpperCase().equals(name)) {
            return getGMail();
        }

        // Any unmatched name, compared case-sensitively, returns null.
        return null;
    }
}
