/*
 * Flattens a database search task instance into a serializable view for the web layer. The
 * constructor copies the ids, creation date, priority and time limit from the instance and
 * rebuilds the common filter. It resolves database credentials by display name from the
 * credentials store, and falls back to the credentials stored inside the search configuration. It
 * then walks the instance's device states, looks up each device's description through the device
 * service, and keeps one device id and one job state.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseSearchJobInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    /**
     * Holds the ordinal of the instance's priority enum, so its value depends on the order in
     * which that enum declares its constants.
     */
    private int priority;

    private String deviceId;

    private WebJobState state;

    private int maxDurationSeconds;

    private SearchFilterCommonWeb commonFilter;

    private DatabaseSearchFilter searchFilter;

    private Date created;

    private String templateId;

    public DatabaseSearchJobInstance() {
    }

    public DatabaseSearchJobInstance(TaskInstance plan, DatabaseSearchConfiguration config, DeviceService controller,
            PatternService patternService, DatabaseCredentialsStore dbcredsStore) {
        id = plan.getUid();
        name = plan.getDisplayName();
        templateId = plan.getParentTemplateId();
        created = plan.getCreated();
        commonFilter = new SearchFilterCommonWeb(config.getCommonFilter(), patternService);
        Optional<DatabaseCredentialStored> opt = dbcredsStore.getByName(config.getCredentialsDisplayName());
        WebSavedDatabaseCredentials creds = null;
        // When no saved entry matches the name, credentials are rebuilt from the JSON in the
        // configuration with the literal "unknown" as the third constructor argument. They are
        // still flagged as in use.
        if (opt.isEmpty()) {
            Logger.getLogger(DatabaseSearchJobInstance.class.getName()).log(Level.WARNING, "Failed to find saved db credentials {0}", config.getCredentialsDisplayName());
            DatabaseCredentialStored dummy;
            try {
                dummy = new DatabaseCredentialStored(config.getCredentialsDisplayName(), DatabaseCredentials.fromJSON(config.getDbCredentials()), "unknown");
                creds = new WebSavedDatabaseCredentials(dummy);
                creds.setInUse(true);
            } catch (JsonProcessingException ex) {
                // If the JSON cannot be parsed, the error is only logged and creds stays null, so
                // the search filter below is built with null credentials.
                Logger.getLogger(DatabaseSearchJobInstance.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            creds = new WebSavedDatabaseCredentials(opt.get());
            creds.setInUse(true);
        }
        searchFilter = new DatabaseSearchFilter(creds, config.getQuery());
        priority = plan.getPriority().ordinal();
        maxDurationSeconds = plan.maxDurationSeconds();
        String devicename;
        for (JobDeviceState j : plan.getDeviceStates()) {
            // Reset on each pass so that a device with no registration gets an empty description
            // rather than the previous device's.
            devicename = "";
            deviceId = j.getDeviceId();
            Optional<DeviceRegistration> reg = controller.getDeviceFromId(j.getDeviceId(), true);
            if (reg.isPresent()) {
                devicename = reg.get().getDeviceDescription();
            }
            // Each pass overwrites deviceId and state, so after the loop they describe the last
            // device state in the list. With no device states, both stay null.
            state = new WebJobState(deviceId, devicename, j.getState(), j.getFilesSearched(), j.getBytesSearched(), j.getSearchDurationSeconds());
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

    public Date getCreated() {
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
