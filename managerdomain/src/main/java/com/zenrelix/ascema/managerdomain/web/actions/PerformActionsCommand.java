/*
 * Serializable command naming an instance, a device and the file paths to act on; the
 * three-argument constructor sets all three and there are no setters.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import java.io.Serializable;

public class PerformActionsCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String instanceId;
	private String deviceId;
	private String[] filepaths;
	
	public PerformActionsCommand()
	{
	}
	
	public PerformActionsCommand(String instanceId, String deviceId, String[] paths)
	{
		this.instanceId = instanceId;
		this.deviceId = deviceId;
		// Keeps the passed array itself, so later changes to it show through getFilepaths.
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
	
}
