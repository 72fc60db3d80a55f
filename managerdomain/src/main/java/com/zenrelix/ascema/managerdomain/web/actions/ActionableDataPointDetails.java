/*
 * Immutable serializable snapshot of one stored search result, built in a single constructor call
 * from a task instance and the stored result. Every field is final and set once, and only getters
 * follow, so the values cannot change after construction.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import java.io.Serializable;

//pull back files details
public class ActionableDataPointDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Epoch milliseconds rather than an Instant, so the value serializes as a plain number.
	 */
	private final long eventDate;
	private final String link;
	private final String deviceName;
	private final String filePath;
	private final String subPath;
	private final String info;
	private final String area;
	private final String jobPlanName;
	
	private final long fileCreated;
	private final long fileLastModified;
	private final long fileLastAccessed;
	
	private final String lastModifiedBy;
	private final String owner;
	private final String permissions;
	
	/**
	 * Every value except the job plan name comes from sr; the job plan name is the instance's
	 * display name. sr, instance and sr.getNamedArea() are all dereferenced, so each must be
	 * non-null. The event date is converted with toEpochMilli, so an Instant one second after the
	 * epoch becomes 1000.
	 */
	public ActionableDataPointDetails(TaskInstance instance, DeviceRegistration dev, SearchResultStored sr)
	{
		this.eventDate = sr.getEventDate().toEpochMilli();
		this.filePath = sr.getFilePath();
		this.link = sr.getLink();
		this.deviceName = sr.getDeviceName();
		this.subPath = sr.getSubPath();
		this.info = sr.getInfo();
		
		NamedArea namedArea = sr.getNamedArea();
		// Only the named area's display name is kept, not the area object.
		this.area = namedArea.getDisplayName();
		
		this.jobPlanName = instance.getDisplayName();
		
		// File times are copied as the long values sr returns, with no conversion here.
		this.fileCreated = sr.getFileCreated();
		this.fileLastAccessed = sr.getFileLastAccessed();
		this.fileLastModified = sr.getFileLastModified();
		
		this.lastModifiedBy = sr.getLastModifiedBy();
		this.owner = sr.getOwner();
		// Permissions are stored as the string that getPermissionsString returns.
		this.permissions = sr.getPermissionsString();
	}

	public long getEventDate()
	{
		return eventDate;
	}

	public String getLink()
	{
		return link;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getSubPath()
	{
		return subPath;
	}

	public String getInfo()
	{
		return info;
	}

	public String getArea()
	{
		return area;
	}

	public String getJobPlanName()
	{
		return jobPlanName;
	}

	public long getFileCreated()
	{
		return fileCreated;
	}

	public long getFileLastModified()
	{
		return fileLastModified;
	}

	public long getFileLastAccessed()
	{
		return fileLastAccessed;
	}

	public String getLastModifiedBy()
	{
		return lastModifiedBy;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getPermissions()
	{
		return permissions;
	}
	
}
