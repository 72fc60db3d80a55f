/*
 * Builds the editable web view of a database search template and turns it back into a
 * DatabaseSearchConfiguration. The constructor passes the configuration's common filter to the
 * parent class and wraps it for the web when present. It resolves credentials by display name from
 * the store, falling back to credentials parsed from the configuration's JSON. toConfig reverses
 * this: it converts the common filter with the extension, context word and label stores, then
 * pairs it with the held credentials and query.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseSearchJobTemplate extends SearchTemplateBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private SearchFilterCommonWeb commonFilter;

    private DatabaseSearchFilter searchFilter;

    private int lastDurationSeconds;

    private int maxDurationSeconds;

    public DatabaseSearchJobTemplate() {
    }

    public DatabaseSearchJobTemplate(TaskTemplate plan, SchedulingService scheduler, PatternService patternService, DatabaseCredentialsStore dbcredsStore, Date lastRan) {
        // The base command is cast and read inline because the super call must come first; the
        // next line repeats the same cast for local use.
        super(plan, scheduler, ((DatabaseSearchCommand) plan.getBaseCommand()).getConfig().getCommonFilter(), lastRan);
        DatabaseSearchCommand sc = (DatabaseSearchCommand) plan.getBaseCommand();
        DatabaseSearchConfiguration config = sc.getConfig();
        // A null common filter in the configuration leaves commonFilter null, and toConfig then
        // carries it back as a null common filter.
        commonFilter =  (config.getCommonFilter() != null)
                ? new SearchFilterCommonWeb(config.getCommonFilter(), patternService)
                        : null;
        Optional<DatabaseCredentialStored> opt = dbcredsStore.getByName(config.getCredentialsDisplayName());
        WebSavedDatabaseCredentials creds = null;
        // Credentials come from the configuration's JSON, labelled "unknown", and are marked in
        // use. A parse failure is only logged and leaves creds null.
        if (opt.isEmpty()) {
            Logger.getLogger(DatabaseSearchJobTemplate.class.getName()).log(Level.WARNING, "Failed to find saved db credentials {0}", config.getCredentialsDisplayName());
            DatabaseCredentialStored dummy;
            try {
                dummy = new DatabaseCredentialStored(config.getCredentialsDisplayName(), DatabaseCredentials.fromJSON(config.getDbCredentials()), "unknown" );
                creds = new WebSavedDatabaseCredentials(dummy);
                creds.setInUse(true);
            } catch (JsonProcessingException ex) {
                Logger.getLogger(DatabaseSearchJobTemplate.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            creds = new WebSavedDatabaseCredentials(opt.get());
            creds.setInUse(true);
        }
        searchFilter = new DatabaseSearchFilter(creds, config.getQuery());
        lastDurationSeconds = plan.getLastDurationSeconds();
        maxDurationSeconds = plan.getMaxDurationSeconds();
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
     * The three stores are needed only to convert the common filter; with no common filter they
     * are not used.
     */
    public DatabaseSearchConfiguration toConfig(FileExtensionStore fileExtManager, ContextWordStore contextWords, ClassificationLabelStore classStore) {
        SearchFilterCommon common = null;
        if (getCommonFilter() != null) {
            common = getCommonFilter().toSearchFilterCommon(fileExtManager, contextWords, classStore);
        }
        WebSavedDatabaseCredentials creds = searchFilter.getDbCredentials();
        DatabaseSearchConfiguration config
                = new DatabaseSearchConfiguration(creds.getDisplayName(), creds.getJsonCredentials(), searchFilter.getQuery(), common);
        return config;
    }

}
