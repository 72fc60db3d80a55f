/*
 * Mutable serializable bean describing one file path that actions can be applied to: the path and
 * its set of sub-paths, display action labels, ignored, deferred and in-flight flags, and the
 * actionable, task and device ids it belongs to. It is filled field by field through setters after
 * the default constructor, and BulkActionsCommand carries a list of these.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActionableDataPoint implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Null until setDisplayActions is called; the setter keeps the caller's list itself, so later
	 * changes to that list show here.
	 */
	private List<String> displayActions;

	private String filePath = "";
	/**
	 * Final and without a setter: getSubPaths hands back this live set, so callers add sub-paths
	 * through it, and the HashSet drops duplicates and keeps no order.
	 */
	private final Set<String> subPaths = new HashSet<>();

	private boolean isIgnored;
	private boolean hasDeferredActions = false;
	private boolean hasInFlight = false;
	private String actionableId;
	
	private String taskId;
	private String deviceId;
	
	public List<String> getDisplayActions()
	{
		return displayActions;
	}

	public void setDisplayActions(List<String> displayActions)
	{
		this.displayActions = displayActions;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getActionableId()
	{
		return actionableId;
	}

	public void setActionableId(String actionableId)
	{
		this.actionableId = actionableId;
	}

	public Set<String> getSubPaths()
	{
		return subPaths;
	}

	public boolean isIsIgnored()
	{
		return isIgnored;
	}

	public void setIsIgnored(boolean isIgnored)
	{
		this.isIgnored = isIgnored;
	}

	public boolean isHasDeferredActions()
	{
		return hasDeferredActions;
	}

	public void setHasDeferredActions(boolean hasDeferredActions)
	{
		this.hasDeferredActions = hasDeferredActions;
	}

	public boolean isHasInFlight()
	{
		return hasInFlight;
	}

	public void setHasInFlight(boolean hasInFlight)
	{
		this.hasInFlight = hasInFlight;
	}

	public String getTaskId()
	{
		return taskId;
	}

	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
}
