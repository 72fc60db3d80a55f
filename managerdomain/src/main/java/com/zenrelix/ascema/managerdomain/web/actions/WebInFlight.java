/*
 * Immutable serializable view of an InFlight entry: the added and finished times are turned into
 * strings, and the path, success, done and failure reason are copied once in the constructor.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.zenrelix.ascema.managerdomain.actions.InFlight;

import java.io.Serializable;

public class WebInFlight implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final String whenAdded;
	private final String whenFinished;
	private final String path;
	private final boolean success;
	private final boolean done;
	private final String failureReason;
		
	public WebInFlight(InFlight in)
	{
		this.whenAdded = in.getAdded().toString();
		// getFinished returns an Optional; when it is empty, whenFinished becomes an empty string
		// rather than null.
		if (in.getFinished().isPresent())
		{
			this.whenFinished = in.getFinished().get().toString();
		}
		else this.whenFinished = "";
		this.path = in.getPath();
		this.success = in.isSuccess();
		this.done = in.isDone();
		this.failureReason = in.getFailureReason();
	}

	public String getWhenAdded()
	{
		return whenAdded;
	}

	public String getWhenFinished()
	{
		return whenFinished;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public boolean isDone()
	{
		return done;
	}

	public String getFailureReason()
	{
		return failureReason;
	}
			
}
