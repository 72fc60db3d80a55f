/*
 * Serializable command naming an instance, a device and file paths, plus an isPerform flag. The
 * ids and paths are set only by the constructor, while isPerform is the only field with a setter
 * and defaults to false.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import java.io.Serializable;

public class SimpleActionsCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String instanceId;
	private String deviceId;
	private String[] filepaths;
	
	private boolean isPerform;
	
	/**
	 * Leaves the ids and paths null.
	 */
	public SimpleActionsCommand()
	{
	}
	
	public SimpleActionsCommand(String instanceId, String deviceId, String[] paths)
	{
		this.instanceId = instanceId;
		this.deviceId = deviceId;
		filepaths = paths;		
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}

	public String[] getFilepaths()
	{
		return filepaths;
	}

	public String getInstanceId()
	{
		return instanceId;
	}

	public boolean isIsPerform()
	{
		return isPerform;
	}

	public void setIsPerform(boolean isPerform)
	{
		this.isPerform = isPerform;
	}
	
}
