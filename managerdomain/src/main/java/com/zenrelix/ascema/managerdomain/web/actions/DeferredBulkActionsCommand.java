/*
 * Adds a delay to the bulk action command, given as timeValue counts of unit and set through
 * setters.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;

import java.io.Serializable;

public class DeferredBulkActionsCommand extends BulkActionsCommand implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private DeferredTimeUnit unit;
	/**
	 * Defaults to 0, and unit to null, when not set; no range check is made here.
	 */
	private int timeValue; //number of the above.
	
	public DeferredTimeUnit getUnit()
	{
		return unit;
	}
	
	public void setUnit(DeferredTimeUnit unit)
	{
		this.unit = unit;
	}

	public int getTimeValue()
	{
		return timeValue;
	}

	public void setTimeValue(int timeValue)
	{
		this.timeValue = timeValue;
	}
}
