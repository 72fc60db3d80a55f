/*
 * Serializable view of an InFlightName that can be converted back. The constructor keeps the time
 * twice: as Instant.toString text and as RFC 1123 display text in the system default zone.
 * toInFlightName parses the first form back into a new InFlightName.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.zenrelix.ascema.managerdomain.actions.InFlightName;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class WebInFlightName implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final String whenDisplay;
	private final String when;
	private final String name;
	private final String fullName;
	private final boolean allDone;
	
	/**
	 * Here when is null, so calling toInFlightName on this instance throws from Instant.parse.
	 */
	public WebInFlightName()
	{
		this.when = null;
		this.whenDisplay = null;
		this.fullName = "";
		this.name = "";
		this.allDone = false;
	}
	
	public WebInFlightName(InFlightName in)
	{
		this.when = in.getWhen().toString();
		this.name = in.getName();
		this.whenDisplay = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.systemDefault()).format(in.getWhen());
		// Joins the name and the display time with a single space.
		this.fullName = in.getName() + " " + whenDisplay;
		this.allDone = in.isAllDone();
	}
	
	public InFlightName toInFlightName()
	{
		// Instant.parse reads the Instant.toString text kept in when back to the same instant;
		// whenDisplay is not used for this.
		Instant inst = Instant.parse(when);
		return new InFlightName(inst, name, allDone);
	}

	public String getWhen()
	{
		return when;
	}

	public String getName()
	{
		return name;
	}

	public String getFullName()
	{
		return fullName;
	}

	public boolean isAllDone()
	{
		return allDone;
	}

	public String getWhenDisplay()
	{
		return whenDisplay;
	}
	
}
