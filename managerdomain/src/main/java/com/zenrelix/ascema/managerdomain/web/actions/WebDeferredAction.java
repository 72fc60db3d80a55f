/*
 * Read-only serializable view of a DeferredAction for display. The converting constructor copies
 * the ids, creator, attempt and display path, and sets isPerform when the method equals
 * PERFORM_DEFERED. It also decodes the stored command string into a
 * DeferredHostAndPathActionsCommand and formats the due date rounded up to the next five minutes.
 * That rounding shares one static formatter and one static calendar, guarded by the synchronized
 * toNext5Mins.
 */
package com.zenrelix.ascema.managerdomain.web.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebDeferredAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long id;
	
	private final Long searchResultStoredId;
	private final String dueDate;
	private final String createdBy;
	private final int attempt;
	private final boolean isPerform;
	private final String displayPath;
	
	private DeferredHostAndPathActionsCommand command;
	
	/**
	 * Gives an instance with id 0, empty strings, and a null due date and command.
	 */
	public WebDeferredAction()
	{
		this.searchResultStoredId = null;
		this.dueDate = null;
		this.isPerform = false;
		this.command = null;
		this.createdBy = "";
		this.id = 0L;
		this.attempt = 0;
		this.displayPath = "";
	}
	
	public WebDeferredAction(DeferredAction act)
	{
		this.id = act.getId();
		this.createdBy = act.getCreatedBy();
		this.searchResultStoredId = act.getSearchResultStoredId();
		this.dueDate = toNext5Mins(act.getDueDate());
		this.isPerform = act.getMethod().equals(ActionVerb.PERFORM_DEFERED);
		
		try
		{
			// If decoding fails, the error is logged and command stays null, so getCommand can
			// return null even when the other fields are filled.
			this.command = DeferredHostAndPathActionsCommand.fromString(act.getCommand());
		} catch (JsonProcessingException ex)
		{
			Logger.getLogger(WebDeferredAction.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		this.attempt = act.getAttempt();
		this.displayPath = act.getDisplayPath();
	}
	
	public Long getSearchResultStoredId()
	{
		return searchResultStoredId;
	}

	public String getDueDate()
	{
		return dueDate;
	}

	
	public String getCreatedBy()
	{
		return createdBy;
	}

	public int getAttempt()
	{
		return attempt;
	}

	public boolean isIsPerform()
	{
		return isPerform;
	}

	public DeferredHostAndPathActionsCommand getCommand()
	{
		return command;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public String getDisplayPath()
	{
		return displayPath;
	}
	
	/**
	 * Shared static SimpleDateFormat and Calendar are not thread-safe; all use goes through the
	 * synchronized toNext5Mins.
	 */
	private static SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
	private static Calendar c = new GregorianCalendar();
	
	//round-up so 7.56am -> 8.00
	private static synchronized String toNext5Mins(Instant d)
	{
		// Example: 07:56:30 gives mins 56 and mod 1, so 4 minutes are added to reach 08:00:30, and
		// then the seconds are zeroed; 08:00 has mod 0 and is left as it is.
		c.setTimeInMillis(d.toEpochMilli());
		int mins = c.get(Calendar.MINUTE);
		int mod = mins % 5;
		if (mod > 0)
		{
			c.add(Calendar.MINUTE, 5 - mod);
		}
		c.set(Calendar.SECOND, 0);
		
		// Both objects were built with no-argument constructors, so the output is in the JVM
		// default time zone and shows only whole minutes.
		return dfDate.format(c.getTime());	
	}
	
	
}
