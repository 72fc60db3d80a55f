/*
 * Serializable per-device view holding a device id and name and two lists of SmallDetails, one of
 * search tasks and one of rt tasks. Instances are ordered by device name through compareTo.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.zenrelix.ascema.managerdomain.web.SmallDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceWithActionableTasks implements Serializable, Comparable<DeviceWithActionableTasks>
{
	private static final long serialVersionUID = 1L;
	private String deviceId;
	private String deviceName;
	
	/**
	 * Start empty, so the getters return an empty list until a setter replaces it.
	 */
	List<SmallDetails> searchTasks = new ArrayList<>();
	List<SmallDetails> rtTasks = new ArrayList<>();

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public List<SmallDetails> getSearchTasks()
	{
		return searchTasks;
	}

	/**
	 * Sorts the given list in place by the natural order of SmallDetails before keeping it, so the
	 * caller's list is reordered and must be modifiable and non-null.
	 */
	public void setSearchTasks(List<SmallDetails> searchTasks)
	{
		this.searchTasks = searchTasks;
		Collections.sort(this.searchTasks);
	}

	public List<SmallDetails> getRtTasks()
	{
		return rtTasks;
	}

	public void setRtTasks(List<SmallDetails> rtTasks)
	{
		this.rtTasks = rtTasks;
		Collections.sort(this.rtTasks);
	}

	@Override
	public int compareTo(DeviceWithActionableTasks other)
	{
		// Uses String.compareTo, so the order is case-sensitive and a null deviceName on either
		// side throws NullPointerException.
		return this.deviceName.compareTo(other.deviceName);
	}

	
}
