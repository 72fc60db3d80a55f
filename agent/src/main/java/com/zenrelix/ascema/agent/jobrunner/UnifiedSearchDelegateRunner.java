/*
 * Chooses, for one work package, the search runner that matches the device type in the settings
 * file and stores it in the inherited delegatedRunner field. The field is left null when the
 * device type has no branch or when the search configuration holds nothing for that device.
 * Caches, undo stores and the actions-performed store all come from the shared CacheManager
 * instance and are handed to the chosen runner. The search command is kept so that two instances
 * compare equal, and hash alike, exactly when their commands do.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.filesystem.syncfolders.SyncFolderManager;
import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.google.jobrunner.GoogleSearchJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365SearchJobRunner;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnifiedSearchDelegateRunner extends BaseDelegateRunner {   
    private static final Logger LOG = Logger.getLogger(UnifiedSearchDelegateRunner.class.getName());

    /**
     * Cast from the job's command; it is the only state that equals and hashCode look at.
     */
    private SearchCommand command;
        
     public UnifiedSearchDelegateRunner(WorkPackage wp, SyncFolderManager syncFolders) {
        // The cast assumes the job carries a SearchCommand; any other command type throws
        // ClassCastException here, before a delegate is set.
        command = (SearchCommand) wp.job().command();
        UnifiedSearchConfiguration config = command.getConfig();
        CacheManager cacheManager = CacheManager.getInstance();

         // Arrow cases do not fall through, so exactly one branch runs. Each branch first checks
         // that the configuration asks for a search on this device type; if not, it logs, nulls
         // the delegate and returns early.
         switch(SettingsFile.getInstance().getDeviceType()) {
             case ALFRESCO -> {
                 if(!config.hasAlfresco()) {
                     LOG.warning("Nothing to do for alfresco");
                     delegatedRunner = null;
                     return;
                 }
                 
                 delegatedRunner = new AlfrescoSearchJobRunner(wp, cacheManager.getAlfcache(), cacheManager.getActionsPerformedStore());
             }
             case ATLASSIAN -> {
                 if(!config.hasAnyAtlassian()) {
                     LOG.warning("Nothing to do for atlassian");
                     delegatedRunner = null;
                     return;
                 }
                 
                 delegatedRunner = new AtlassianSearchJobRunner(wp, cacheManager.getJiraCache(), 
                         cacheManager.getConfluenceCache(), cacheManager.getConfluencePermissionsUndoStore(), cacheManager.getSimpleUndoStore(),
                         cacheManager.getActionsPerformedStore());
             }
             // Endpoint and file-server devices share one runner, and it is the only runner that
             // receives the sync folder manager.
             case ENDPOINT, FILESERVER -> {
                 if(!config.hasAnyEndpointSearch()) {
                     LOG.warning("Nothing to do for endpoint/fileserver");
                     delegatedRunner = null;
                     return;
                 }
                 delegatedRunner = new EndpointJobRunner(wp, syncFolders);
             }             
             case O365 -> {
                 if(!config.hasO365()) {
                     LOG.warning("Nothing to do for o365");
                     delegatedRunner = null;
                     return;
                 }

                 delegatedRunner = new O365SearchJobRunner(wp, cacheManager.getO365FileCache(), 
                         cacheManager.getActionsPerformedStore(), cacheManager.getO365PermissionsUndoStore());                 
             }
             case GOOGLE -> {
                 if(!config.hasGoogle()) {
                     LOG.warning("Nothing to do for google");
                     delegatedRunner = null;
                     return;
                 }
                 delegatedRunner = new GoogleSearchJobRunner(wp, cacheManager.getGoogleCache(), cacheManager.getGMail(), 
                         cacheManager.getActionsPerformedStore(), cacheManager.getSimpleUndoStore(), cacheManager.getGooglePermissionsUndoStore());
             }
             // Reached for device types without a branch; the warning re-reads the settings to log
             // which device type it was.
             default-> {
                 LOG.log(Level.WARNING, "Unknown devicetype in UnifiedSearchJobRunner {0}",
                         SettingsFile.getInstance().getDeviceType());
                 delegatedRunner = null;
             }
         }
    }
     
    @Override
    public int hashCode() {
        // With a null command Objects.hashCode gives 0, so the result is 5 * 61 = 305; otherwise
        // it is 305 plus the command's hash.
        int hash = 5;
        hash = 61 * hash + Objects.hashCode(this.command);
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
        // An exact class match is required, so a subclass instance never equals this one even when
        // it holds the same command.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UnifiedSearchDelegateRunner other = (UnifiedSearchDelegateRunner) obj;
        return Objects.equals(this.command, other.command);
    }

}
