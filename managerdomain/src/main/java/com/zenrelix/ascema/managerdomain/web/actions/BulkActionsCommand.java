/*
 * Mutable serializable command for a bulk action request: task and device ids, a filter string, a
 * select-all flag, an isPerform flag and a list of ActionableDataPoint entries. It is filled
 * through setters, and DeferredBulkActionsCommand extends it with a delay.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import java.io.Serializable;
import java.util.List;

public class BulkActionsCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String taskId;
	
	private String deviceId;
	private String filter;
	private boolean selectAll;
	
	/**
	 * Null until setDatapoints is called; the setter keeps the given list, not a copy of it.
	 */
	private List<ActionableDataPoint> datapoints;

	private boolean isPerform;
	
	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public List<ActionableDataPoint> getDatapoints()
	{
		return datapoints;
	}

	public void setDatapoints(List<ActionableDataPoint> datapoints)
	{
		this.datapoints = datapoints;
	}

	public boolean isIsPerform()
	{
		return isPerform;
	}

	public void setIsPerform(boolean isPerform)
	{
		this.isPerform = isPerform;
	}

	public boolean isSelectAll()
	{
		return selectAll;
	}

	public void setSelectAll(boolean selectAll)
	{
		this.selectAll = selectAll;
	}

	public String getTaskId()
	{
		return taskId;
	}

	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}
	
}
