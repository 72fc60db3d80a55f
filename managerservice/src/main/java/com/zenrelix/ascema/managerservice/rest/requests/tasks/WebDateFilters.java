/*
 * Carries four optional date bounds, for file modification and for file creation, as plain dates
 * that Jackson reads and writes as year-month-day strings. Any bound not sent stays null.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDate;

public class WebDateFilters implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The pattern makes the JSON value a string of a four-digit year, a two-digit month and a
	 * two-digit day, with no time or zone, which matches LocalDate.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate startModifyDate;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate endModifyDate;
		
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate startCreateDate;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate endCreateDate;
		
	/**
	 * Lets Jackson create an empty instance and then fill it through the setters.
	 */
	public WebDateFilters() {
		
	}


	public LocalDate getStartModifyDate() {
		return startModifyDate;
	}


	/**
	 * Nothing in this class checks that a start bound falls before its matching end bound.
	 */
	public void setStartModifyDate(LocalDate startModifyDate) {
		this.startModifyDate = startModifyDate;
	}


	public LocalDate getEndModifyDate() {
		return endModifyDate;
	}


	public void setEndModifyDate(LocalDate endModifyDate) {
		this.endModifyDate = endModifyDate;
	}


	public LocalDate getStartCreateDate() {
		return startCreateDate;
	}


	public void setStartCreateDate(LocalDate startCreateDate) {
		this.startCreateDate = startCreateDate;
	}


	public LocalDate getEndCreateDate() {
		return endCreateDate;
	}


	public void setEndCreateDate(LocalDate endCreateDate) {
		this.endCreateDate = endCreateDate;
	}	
	
	
	
}
