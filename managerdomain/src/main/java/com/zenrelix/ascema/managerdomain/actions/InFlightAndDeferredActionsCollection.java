/*
 * Spring service that acts as the single entry point for tracking actions. It keeps ordinary
 * actions and quarantine actions in two separate InFlightCollection instances, hands out one
 * shared DeferredActionCounter, and keeps a reference count of deferred work per search result id.
 * The reference-count methods lock this service, while the in-flight methods are unsynchronized
 * here and lock inside InFlightCollection. Listing group names also prunes groups that finished
 * long ago.
 */
package com.zenrelix.ascema.managerdomain.actions;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class InFlightAndDeferredActionsCollection {
	private final static Logger LOG = Logger.getLogger(InFlightAndDeferredActionsCollection.class.getName());

	private final InFlightCollection inFlight = new InFlightCollection();
	private final InFlightCollection inFlightQuarantine = new InFlightCollection();

	private final DeferredActionCounter deferredActionsCounter = new DeferredActionCounter();
	/**
	 * Maps a search result id to its number of outstanding deferred references; an id is present
	 * only while its count is at least one.
	 */
	private final Map<Long, Integer> searchResultIdToReferenceCountDeferred = new HashMap<>();

	public synchronized void initDeferredForSearchResults(List<Long> searchIds) {
		for (Long id : searchIds) {
			addDeferredForSearchResult(id);
		}
		LOG.log(Level.INFO, "{0} deferred actions stored", searchIds.size());
	}

	/**
	 * Adding the same id twice gives a count of 2, so it takes two removals before
	 * hasDeferredForSearchResult turns false.
	 */
	public synchronized void addDeferredForSearchResult(Long id) {
		if (searchResultIdToReferenceCountDeferred.containsKey(id)) {
			searchResultIdToReferenceCountDeferred.put(id, searchResultIdToReferenceCountDeferred.get(id) + 1);
		} else {
			searchResultIdToReferenceCountDeferred.put(id, 1);
		}
	}

	public synchronized void removeAllDeferredForSearchResults(List<Long> ids) {
		for (Long l : ids) {
			removeDeferredForSearchResult(l);
		}

	}

	/**
	 * Ids that were never added are ignored, so extra removals cannot push a count below zero or
	 * create entries.
	 */
	public synchronized void removeDeferredForSearchResult(Long id) {
		// decrement the reference count, dropping the entry once it reaches zero
		if (searchResultIdToReferenceCountDeferred.containsKey(id)) {
			Integer count = searchResultIdToReferenceCountDeferred.get(id);
			count--;
			if (count <= 0) {
				searchResultIdToReferenceCountDeferred.remove(id);
			} else {
				searchResultIdToReferenceCountDeferred.put(id, count);
			}
		}
	}

	public synchronized boolean hasDeferredForSearchResult(Long id) {
		return searchResultIdToReferenceCountDeferred.containsKey(id);
	}

	// deferred actions handled by the one DeferredActionCounter
	public DeferredActionCounter getDeferredActionCounter() {
		return deferredActionsCounter;
	}

	// in-flight stored into the collections
	public void addInFlight(InFlightName groupName, SearchResultStored sr) {
		inFlight.addInFlight(groupName, sr);
	}

	public void doneInFlight(SearchResultStored srs, ActionResult result) {
		inFlight.doneInFlight(srs, result);
	}

	public boolean hasInFlight(Long searchId, String taskId) {
		return inFlight.hasInFlight(searchId, taskId);
	}

	/**
	 * Copies the set and sorts it with InFlightName.compareTo, which puts the most recently
	 * created group first; the underlying call also drops expired groups from the collection.
	 */
	public List<InFlightName> getGroupNames() {
		Set<InFlightName> set = inFlight.getGroupNames();
		List<InFlightName> ret = new ArrayList<>(set);
		Collections.sort(ret);
		return ret;
	}

	public List<InFlight> getInFlightForGroupName(InFlightName groupName) {
		return inFlight.getInFlightForGroupName(groupName);
	}

	// in-flight for quarantining, held in a separate collection
	public void addInFlightQuarantine(InFlightName groupName, SearchResultStored sr) {
		inFlightQuarantine.addInFlight(groupName, sr);
	}

	public void doneInFlightQuarantine(SearchResultStored sr, QuarantineResult result) {
		inFlightQuarantine.doneInFlight(sr, result);
	}

	/**
	 * True when every group under the task has been flagged all done; a task with no groups,
	 * including an unknown one, yields true.
	 */
	public boolean allJobsCompleteForQuarantine(String taskId) {
		return inFlightQuarantine.completeForTaskId(taskId);
	}

	/**
	 * Like the non-quarantine lookup, this times out entries that have been pending for 30 minutes
	 * or more.
	 */
	public boolean hasInFlightQuarantine(Long searchId, String taskId) {
		return inFlightQuarantine.hasInFlight(searchId, taskId);
	}

	public List<InFlightName> getGroupNamesQuarantine() {
		Set<InFlightName> set = inFlightQuarantine.getGroupNames();
		List<InFlightName> ret = new ArrayList<>(set);
		Collections.sort(ret);
		return ret;
	}

	public List<InFlight> getInFlightForGroupNameQuarantine(InFlightName groupName) {
		return inFlightQuarantine.getInFlightForGroupName(groupName);
	}

}
