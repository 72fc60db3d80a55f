/*
 * Builds a web-facing snapshot of one search job from a task instance and its unified search
 * configuration. The constructor copies identity and scheduling fields from the task and wraps
 * each configured source section in its web filter type. It then walks the task's per-device
 * states, looking up each device's description through the device service. After construction the
 * object exposes its values only through getters and has no setters.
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
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Holds instance of a search job sent to the devices.
 * Used for displaying on the web UI.
 *
 */
public class UnifiedSearchJobInstance implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String name;
	private int priority;
	/**
	 * Copied from the task as is; deviceIds still lists only the devices that have a recorded
	 * state, whatever this flag says.
	 */
	private boolean runOnAllDevices;
	
	private List<String> deviceIds;
	/**
	 * One entry per device state of the task, in the same order as deviceIds, so index i in both
	 * lists refers to the same device.
	 */
	private List<WebJobState> states;
	private int maxDurationSeconds;
	private SearchFilterCommonWeb commonFilter;
	private SearchFilter searchFilter;
	private AlfrescoSearchFilter alfrescoFilter;
	private O365SearchFilter o365Filter;
	private GoogleSearchFilter googleFilter;
	private AtlassianSearchFilter atlassianFilter;
	private Date created;
	private String templateId;	
	private boolean applyActionsAutomatically;

	/**
	 * Leaves every field at its Java default: null references, zero numbers and false flags.
	 */
	public UnifiedSearchJobInstance() {
		
	}
	
	/**
	 * Reads everything once, at construction; the plan, config and services are not kept, so later
	 * changes to the task do not show up in this object.
	 */
	public UnifiedSearchJobInstance(TaskInstance plan, UnifiedSearchConfiguration config, DeviceService controller, PatternService patternService) {
		
		this.id = plan.getUid();
		this.name = plan.getDisplayName();
		this.templateId = plan.getParentTemplateId();
		this.runOnAllDevices = plan.isRunOnallDevices();
		this.created = plan.getCreated();
		this.applyActionsAutomatically = plan.isAlertAutomatically();
		// The common filter is always wrapped, with the pattern service passed along. Each of the
		// five source sections after it is wrapped only when present and left null otherwise, so a
		// null getter means that source is not part of the search.
		this.commonFilter = new SearchFilterCommonWeb(config.getCommonFilter(), patternService);
		if (config.getSearch() != null) {
			this.searchFilter = new SearchFilter(config.getSearch());
		} else {
			this.searchFilter = null;
		}
		if (config.getAlfresco() != null) {
			this.alfrescoFilter = new AlfrescoSearchFilter(config.getAlfresco());
		} else {
			this.alfrescoFilter = null;
		}
		if (config.getO365() != null) {
			this.o365Filter = new O365SearchFilter(config.getO365());
		} else {
			this.o365Filter = null;
		}
		if (config.getGoogle() != null) {
			this.googleFilter = new GoogleSearchFilter(config.getGoogle());
		} else {
			this.googleFilter = null;
		}
		if (config.getAtlassian() != null) {
			this.atlassianFilter = new AtlassianSearchFilter(config.getAtlassian());
		} else {
			this.atlassianFilter = null;
		}

		// Get priority
		this.priority = plan.getPriority().ordinal();
		
		// Get status for each device
		this.states = new ArrayList<>();
		this.deviceIds = new ArrayList<>();
		this.maxDurationSeconds = plan.maxDurationSeconds();
		// Each device state adds one id and one WebJobState, which keeps the two lists the same
		// length.
		for(JobDeviceState j : plan.getDeviceStates()) {
			JobState state = j.getState();
			// Starts empty so the UI still gets a row, with a blank name, for a device whose
			// registration cannot be found.
			String devicename = "";
			String deviceid = j.getDeviceId();
			deviceIds.add(deviceid);
			
			// Find the device name if possible
			Optional<DeviceRegistration> reg = controller.getDeviceFromId(j.getDeviceId(), true);
			// The lookup runs once per device state, so a task with n devices makes n calls to the
			// device service.
			if (reg.isPresent())
				devicename = reg.get().getDeviceDescription();
			
			// The files-searched, bytes-searched and duration counters are passed straight from
			// the device state, unchanged.
			this.states.add(new WebJobState(deviceid,
					devicename,
					state,
					j.getFilesSearched(),
					j.getBytesSearched(),
					j.getSearchDurationSeconds()));
		}
		
		
		
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Holds the ordinal of the task's priority enum, not the enum itself. A task whose priority is
	 * the third declared constant reports 2, so reordering that enum changes these numbers.
	 */
	public int getPriority() {
		return priority;
	}

	public boolean isRunOnAllDevices() {
		return runOnAllDevices;
	}

	/**
	 * Returns the internal list rather than a copy, so changes made by a caller show up in this
	 * object.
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

	public Date getCreated() {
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
