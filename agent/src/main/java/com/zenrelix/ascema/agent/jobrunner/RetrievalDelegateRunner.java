/*
 * Picks the one-off search runner for a retrieval command according to the device type in the
 * agent's settings, and installs it as the delegate. For each device type, the command's unified
 * search configuration must include that platform. If it does not, or the type is not recognised,
 * the delegate stays null. ENDPOINT and FILESERVER share the endpoint runner, which gets the sync
 * folder manager; the other platforms get their caches and undo stores from CacheManager. Equality
 * and hashing depend only on the command.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.filesystem.syncfolders.SyncFolderManager;
import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.google.jobrunner.GoogleSearchJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365SearchJobRunner;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetrievalDelegateRunner extends BaseDelegateRunner {

    private final static Logger LOG = Logger.getLogger(RetrievalDelegateRunner.class.getName());
    /**
     * Cast without a check from the job's command, so a job carrying another command type throws
     * ClassCastException here.
     */
    private RetrievalSearchCommand command;

    public RetrievalDelegateRunner(WorkPackage wp, SyncFolderManager syncFolders) {
        command = (RetrievalSearchCommand) wp.job().command();

        UnifiedSearchConfiguration config = command.getConfig();
        CacheManager cacheManager = CacheManager.getInstance();
        // The device type is read from settings here and not stored, so this class offers no later
        // device type check.
        switch (SettingsFile.getInstance().getDeviceType()) {
            case ALFRESCO:
                // An unsupported device yields a null delegate rather than an exception, leaving
                // construction complete.
                if (!config.hasAlfresco()) {
                    LOG.warning("Nothing to do for alfresco");
                    delegatedRunner = null;

                } else {
                    delegatedRunner = new AlfrescoSearchJobRunner(wp, cacheManager.getAlfcache(),
                            cacheManager.getActionsPerformedStore());
                }
                break;
            case ATLASSIAN:
                if (!config.hasAnyAtlassian()) {
                    LOG.warning("Nothing to do for atlassian");
                    delegatedRunner = null;

                } else {
                    delegatedRunner = new AtlassianSearchJobRunner(wp, cacheManager.getJiraCache(), cacheManager.getConfluenceCache(),
                            cacheManager.getConfluencePermissionsUndoStore(), cacheManager.getSimpleUndoStore(),
                            cacheManager.getActionsPerformedStore());
                }
                break;
            case ENDPOINT:
            case FILESERVER:
                if (!config.hasAnyEndpointSearch()) {
                    LOG.warning("Nothing to do for endpoint/fileserver");
                    delegatedRunner = null;

                } else {
                    // Only the endpoint runner gets the sync folder manager passed in by the
                    // caller.
                    delegatedRunner = new EndpointJobRunner(wp, syncFolders);
                }
                break;
            case O365:
                if (!config.hasO365()) {
                    LOG.warning("Nothing to do for o365");
                    delegatedRunner = null;

                } else {
                    delegatedRunner = new O365SearchJobRunner(wp, cacheManager.getO365FileCache(),
                            cacheManager.getActionsPerformedStore(), cacheManager.getO365PermissionsUndoStore());
                }
                break;
            case GOOGLE:
                if (!config.hasGoogle()) {
                    LOG.warning("Nothing to do for google");
                    delegatedRunner = null;

                } else {
                    // The Google runner is the only one here that also gets the mail cache.
                    delegatedRunner = new GoogleSearchJobRunner(wp, cacheManager.getGoogleCache(), cacheManager.getGMail(),
                            cacheManager.getActionsPerformedStore(), cacheManager.getSimpleUndoStore(),
                            cacheManager.getGooglePermissionsUndoStore());
                }
                break;
            default:
                LOG.log(Level.WARNING, "Unknown devicetype in RetrievalJobRunner {0}", SettingsFile.getInstance().getDeviceType());
                delegatedRunner = null;

        }
    }


    @Override
    public int hashCode() {
        int hash = 7;
        // Same scheme as the real-time runner: 79 * 7 plus the command's hash, so a null command
        // gives 553.
        hash = 79 * hash + Objects.hashCode(this.command);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RetrievalDelegateRunner other = (RetrievalDelegateRunner) obj;
        // Runners with equal commands are equal, whatever delegate each one built.
        if (!Objects.equals(this.command, other.command)) {
            return false;
        }
        return true;
    }


}
