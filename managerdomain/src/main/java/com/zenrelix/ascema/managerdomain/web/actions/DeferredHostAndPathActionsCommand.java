/*
 * Serializable command for a delayed action on one host and path: a WebHostAndPath, a delay of
 * timeValue counts of unit, and an isPerform flag. It round-trips through JSON with Jackson:
 * encodeToString writes the bean properties, and fromString rebuilds an instance from such a
 * string. WebDeferredAction uses fromString to decode a stored command string.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeferredHostAndPathActionsCommand implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private WebHostAndPath hostAndPath;
	
	private DeferredTimeUnit unit;
	private int timeValue; //number of the above.
	private boolean isPerform;
	
	public WebHostAndPath getHostAndPath()
	{
		return hostAndPath;
	}

	public void setHostAndPath(WebHostAndPath hostAndPath)
	{
		this.hostAndPath = hostAndPath;
	}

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

	public boolean isIsPerform()
	{
		return isPerform;
	}

	public void setIsPerform(boolean isPerform)
	{
		this.isPerform = isPerform;
	}

	/**
	 * Builds a new ObjectMapper on each call. A JsonProcessingException is logged at SEVERE
	 * instead of being thrown, and an empty string is returned in its place.
	 */
	public String encodeToString()
	{
		try
		{
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.writeValueAsString(this);					
		} catch (JsonProcessingException ex)
		{
			Logger.getLogger(DeferredHostAndPathActionsCommand.class.getName()).log(Level.SEVERE, null, ex);
		}
		return "";
	}
	
	public static DeferredHostAndPathActionsCommand fromString(String in) throws JsonProcessingException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		// Unknown JSON properties are skipped rather than failing, so strings that carry extra
		// fields still decode; any other parse error propagates as a JsonProcessingException.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return objectMapper.readValue(in, DeferredHostAndPathActionsCommand.class);
	}
	
}
