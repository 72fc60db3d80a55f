/*
 * Turns one database search task run into a web-ready object. It carries the identity, priority,
 * time limit, common filter in web form, the saved database credentials paired with the query, and
 * a single device state. The credentials are looked up in the credential store by display name.
 * When that name is not stored, a record is rebuilt from the JSON credentials held in the
 * configuration. Device names come from DeviceService. All of the work happens in the constructor,
 * and the getters only read the result.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.web.DatabaseSearchFilter;
import com.zenrelix.ascema.managerdomain.web.WebJobState;
import com.zenrelix.ascema.managerdomain.web.WebSavedDatabaseCredentials;
import com.zenrelix.ascema.managerpersistence.DatabaseCredentialsStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

import java.io.Serializable;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.jackson.core.JacksonException;

public class DatabaseSearchJobInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int priority;

    private String deviceId;
    private WebJobState state;
  
    private int maxDurationSeconds;

    private SearchFilterCommonWeb commonFilter;
    private DatabaseSearchFilter searchFilter;

    private String created;
  
    private String templateId;

    public DatabaseSearchJobInstance() {

    }

    public DatabaseSearchJobInstance(TaskInstance plan, DatabaseSearchConfiguration config,
            DeviceService controller, PatternService patternService, DatabaseCredentialsStore dbcredsStore) {
        this.id = plan.getUid();
        this.name = plan.getDisplayName();
        this.templateId = plan.getParentTemplateId();

        this.created = plan.getCreated().toString();

        this.commonFilter = new SearchFilterCommonWeb(config.getCommonFilter(), patternService);

        // The lookup key is the display name saved in the configuration, not an id.
        Optional<DatabaseCredentialStored> opt = dbcredsStore.getByName(config.getCredentialsDisplayName());
        WebSavedDatabaseCredentials creds = null;
        // When no stored credentials have this name, the code logs a warning and builds a record
        // from the configuration's JSON, using "unknown" as its third field. That record is then
        // flagged in use, the same as a stored one.
        if (opt.isEmpty()) {
            Logger.getLogger(DatabaseSearchJobInstance.class.getName()).log(Level.WARNING, "Failed to find saved db credentials {0}", config.getCredentialsDisplayName());
            try {
                DatabaseCredentialStored dummy = new DatabaseCredentialStored(
                        config.getCredentialsDisplayName(),
                        DatabaseCredentials.fromJSON(config.getDbCredentials()),
                        "unknown"
                );
                creds = new WebSavedDatabaseCredentials(dummy);
                creds.setInUse(true);

            } catch (JacksonException ex) {
                // If the JSON cannot be read as credentials, the error is logged and creds stays
                // null, so the DatabaseSearchFilter below receives null credentials.
                Logger.getLogger(DatabaseSearchJobInstance.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            creds = new WebSavedDatabaseCredentials(opt.get());
            creds.setInUse(true);
        }

        this.searchFilter = new DatabaseSearchFilter(creds, config.getQuery());

        // This uses the enum's declaration index, for example 0 for the first JobPriority
        // constant. Reordering the enum therefore changes the number sent out.
        this.priority = plan.getPriority().ordinal();
        this.maxDurationSeconds = plan.maxDurationSeconds();

        // Each pass overwrites deviceId and state, so only the last device entry in the plan is
        // kept. When the plan has no entries, both fields stay null.
        for (JobDeviceState j : plan.getDeviceStates()) {

            // The name stays empty when the device id has no registration.
            String devicename = "";    
            this.deviceId = j.getDeviceId();
            Optional<DeviceRegistration> reg = controller.getDeviceFromId(j.getDeviceId(), true);
            if (reg.isPresent()) {
                devicename = reg.get().getDeviceDescription();
            }

            this.state = new WebJobState(this.deviceId, devicename, j.getState(), 
                    j.getFilesSearched(), j.getBytesSearched(), j.getSearchDurationSeconds());
        }

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public SearchFilterCommonWeb getCommonFilter() {
        return commonFilter;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getCreated() {
        return created;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public WebJobState getState() {
        return state;
    }

    public DatabaseSearchFilter getSearchFilter() {
        return searchFilter;
    }

    public int getMaxDurationSeconds() {
        return maxDurationSeconds;
    }
}
