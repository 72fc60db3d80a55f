/*
 * Provides a web view of a scheduled database search template, built from a TaskTemplate whose
 * base command is a DatabaseSearchCommand. The constructor passes the identity, priority, schedule
 * and last-run time to SearchTemplateBase, then converts the common filter and resolves the saved
 * credentials by display name. When the store lacks that name, it rebuilds the credentials from
 * the configuration's JSON. toConfig goes the other way, turning the current filters back into a
 * DatabaseSearchConfiguration, and it needs the extension, context word and label stores to do so.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.DatabaseSearchFilter;
import com.zenrelix.ascema.managerdomain.web.WebSavedDatabaseCredentials;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.DatabaseCredentialsStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.jackson.core.JacksonException;

public class DatabaseSearchJobTemplate extends SearchTemplateBase implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private SearchFilterCommonWeb commonFilter;
    private DatabaseSearchFilter searchFilter;
    
    private int lastDurationSeconds;
    private int maxDurationSeconds;
  
    public DatabaseSearchJobTemplate() {
        
    }

    public DatabaseSearchJobTemplate(TaskTemplate plan, SchedulingService scheduler, PatternService patternService, 
            DatabaseCredentialsStore dbcredsStore, Instant lastRan) {
        
        // The cast is repeated inline because the superclass call must be the first statement. A
        // base command of any other type throws ClassCastException before any field is set.
        super(plan, scheduler, ((DatabaseSearchCommand) plan.getBaseCommand()).getConfig().getCommonFilter(), lastRan);
        
        DatabaseSearchCommand sc = (DatabaseSearchCommand) plan.getBaseCommand();
        DatabaseSearchConfiguration config = sc.getConfig();
        
        // A template without a common filter keeps null here, and toConfig then passes null on.
        this.commonFilter = (config.getCommonFilter() != null) ? new SearchFilterCommonWeb(config.getCommonFilter(), patternService) : null;
        
        Optional<DatabaseCredentialStored> opt = dbcredsStore.getByName(config.getCredentialsDisplayName());
        WebSavedDatabaseCredentials creds = null;
        // When the name is missing from the store, the credentials are rebuilt from the
        // configuration's JSON and flagged in use like stored ones. A parse failure is logged and
        // leaves creds null.
        if (opt.isEmpty()) {
            Logger.getLogger(DatabaseSearchJobTemplate.class.getName()).log(Level.WARNING, "Failed to find saved db credentials {0}", config.getCredentialsDisplayName());
            try {
                DatabaseCredentialStored dummy = new DatabaseCredentialStored(
                        config.getCredentialsDisplayName(),
                        DatabaseCredentials.fromJSON(config.getDbCredentials()),
                        "unknown"
                );
                creds = new WebSavedDatabaseCredentials(dummy);
                creds.setInUse(true);

            } catch (JacksonException ex) {
                Logger.getLogger(DatabaseSearchJobTemplate.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            creds = new WebSavedDatabaseCredentials(opt.get());
            creds.setInUse(true);
        }

        this.searchFilter =  new DatabaseSearchFilter(creds, config.getQuery());
        // Both durations are copied from the plan unchanged and, like the other fields, have no
        // setters.
        this.lastDurationSeconds = plan.getLastDurationSeconds();
        this.maxDurationSeconds = plan.getMaxDurationSeconds(); 
    }

    public SearchFilterCommonWeb getCommonFilter() {
        return commonFilter;
    }

    public DatabaseSearchFilter getSearchFilter() {
        return searchFilter;
    }

    public int getLastDurationSeconds() {
        return lastDurationSeconds;
    }

    public int getMaxDurationSeconds() {
        return maxDurationSeconds;
    }

    /**
     * Builds a new configuration from the current web state: the credentials' display name and
     * JSON text, the query, and the common filter converted through the three stores.
     */
    public DatabaseSearchConfiguration toConfig(FileExtensionStore fileExtManager, ContextWordStore contextWords, ClassificationLabelStore classStore) {
        SearchFilterCommon common = null;
        // With no common filter, the configuration receives null rather than an empty filter.
        if (this.getCommonFilter() != null)
            common = this.getCommonFilter().toSearchFilterCommon(fileExtManager, contextWords, classStore);
        // This needs searchFilter and its credentials to be set. An object made with the empty
        // constructor has neither.
        WebSavedDatabaseCredentials creds = this.searchFilter.getDbCredentials();
        
        DatabaseSearchConfiguration config = new DatabaseSearchConfiguration(
            creds.getDisplayName(), creds.getJsonCredentials(), this.searchFilter.getQuery(), common
        );
        
        return config;
    }
}
