/*
 * Builds a read-only view of one search task run for the web layer by copying data out of a
 * TaskInstance and its UnifiedSearchConfiguration when it is constructed. The constructor wraps
 * the common filter and each source-specific configuration in its web filter type. It then walks
 * the task's per-device states, looking up each device through DeviceService to attach its
 * description. Apart from the constructor, the class only has getters, so one constructor pass
 * fixes all the state; the no-argument constructor leaves every field at its Java default.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.web.SearchFilter;
import com.zenrelix.ascema.managerdomain.web.WebJobState;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.AlfrescoSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.atlassian.AtlassianSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.google.GoogleSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.o365.O365SearchFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class UnifiedSearchJobInstance  implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Holds the ordinal of the plan's priority enum, so the first declared constant gives 0 and
     * the order of values follows the enum's declaration order.
     */
    private int priority;
    private boolean runOnAllDevices;
    /**
     * Filled in step with states, one entry per JobDeviceState, so index i in both lists refers to
     * the same device.
     */
    private List<String> deviceIds;
    private List<WebJobState> states;
    private int maxDurationSeconds;

    private SearchFilterCommonWeb commonFilter;
    private SearchFilter searchFilter;
    private AlfrescoSearchFilter alfrescoFilter;
    private O365SearchFilter o365Filter;
    private GoogleSearchFilter googleFilter;
    private AtlassianSearchFilter atlassianFilter;


    private String created;
    private String templateId;

    private boolean applyActionsAutomatically;

    public UnifiedSearchJobInstance() { }

    public UnifiedSearchJobInstance(TaskInstance plan,
                                    UnifiedSearchConfiguration config,
                              DeviceService controller,
                              PatternService patternService)
    {
        this.id=plan.getUid();
        this.name=plan.getDisplayName();
        this.templateId = plan.getParentTemplateId();
        this.runOnAllDevices=plan.isRunOnallDevices();
        // Stores the string form of whatever the plan returns as its creation time; a null
        // creation time would throw a NullPointerException here.
        this.created = plan.getCreated().toString();
        this.applyActionsAutomatically = plan.isAlertAutomatically();

        // The common filter is wrapped without a null check, while each source-specific filter
        // below is built only when the configuration holds that source; otherwise its field stays
        // null, and the getter's null means that source is not part of the search.
        commonFilter = new SearchFilterCommonWeb(config.getCommonFilter(), patternService);

        if (config.getSearch() != null)
            searchFilter = new SearchFilter(config.getSearch());
        else searchFilter = null;


        if (config.getAlfresco() != null)
            alfrescoFilter = new AlfrescoSearchFilter(config.getAlfresco());
        else alfrescoFilter = null;

        if (config.getO365() != null)
            o365Filter = new O365SearchFilter(config.getO365());
        else o365Filter = null;

        if (config.getGoogle() != null)
            googleFilter = new GoogleSearchFilter(config.getGoogle());
        else googleFilter = null;

        if (config.getAtlassian() != null)
            atlassianFilter = new AtlassianSearchFilter(config.getAtlassian());
        else atlassianFilter = null;

        // Priority is stored as an int rather than the enum, so consumers compare ordinals.
        this.priority=plan.getPriority().ordinal();

        states=new ArrayList<WebJobState>();
        deviceIds=new ArrayList<String>();
        maxDurationSeconds = plan.maxDurationSeconds();

        // Makes one pass per device state: the id goes into deviceIds, and a WebJobState with the
        // state and search counters goes into states, so both lists end the same length.
        for (JobDeviceState j : plan.getDeviceStates())
        {
            JobState state=j.getState();
            // Stays blank unless a registration is found below, so a device with no registration
            // still gets a state entry instead of being dropped.
            String devicename="";
            String deviceid=j.getDeviceId();
            deviceIds.add(deviceid);


            Optional<DeviceRegistration> reg=controller.getDeviceFromId(j.getDeviceId(),true);
            if (reg.isPresent())
            {
                devicename=reg.get().getDeviceDescription();
            }

            states.add(new WebJobState(deviceid,devicename,state,j.getFilesSearched(),
                    j.getBytesSearched(),j.getSearchDurationSeconds()));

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


    public boolean isRunOnAllDevices() {
        return runOnAllDevices;
    }

    /**
     * Returns the list the constructor built, not a copy, so changes made by a caller show up in
     * this instance.
     */
    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public List<WebJobState> getStates() {
        return states;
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

    public SearchFilter getSearchFilter() {
        return searchFilter;
    }

    public AlfrescoSearchFilter getAlfrescoFilter() {
        return alfrescoFilter;
    }

    public AtlassianSearchFilter getAtlassianFilter() {
        return atlassianFilter;
    }

    public O365SearchFilter getO365Filter() {
        return o365Filter;
    }

    public GoogleSearchFilter getGoogleFilter() {
        return googleFilter;
    }

    public boolean isApplyActionsAutomatically() {
        return applyActionsAutomatically;
    }

    public int getMaxDurationSeconds() {
        return maxDurationSeconds;
    }
}
