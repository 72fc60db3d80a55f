/*
 * Stores in-flight entries per task and per group, and answers whether a search result still has a
 * pending action. Task and group maps are created on first use. Finishing an entry flags its group
 * name all done once every entry in that group is done. Lookups time out stale entries, and
 * listing names prunes groups that have been done for more than EXPIRE_HOURS. Every method that
 * touches the maps runs under the collection's lock.
 */
package com.zenrelix.ascema.managerdomain.actions;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

// we can have multiple search tasks all running at the same time, so we hold ids here for each that are currently running
public class InFlightCollection {
	private final static Logger LOG = Logger.getLogger(InFlightCollection.class.getName());
	// taskId => group name => search result id => in-flight entry
	private final Map<String, InFlightGroups> inFlight = new HashMap<>();

	private static final int EXPIRE_HOURS = 4;

	/**
	 * A second add for the same search result id in the same task and group replaces the earlier
	 * entry.
	 */
	public synchronized void addInFlight(InFlightName groupName, SearchResultStored sr) {
		InFlight f = new InFlight(sr.getFilePath());
		Map<Long, InFlight> inF = getSearchResultToInFlightMap(sr.getTaskInstanceId(), groupName);
		inF.put(sr.getId(), f);
	}

	/**
	 * Groups are scanned newest first and only an entry not yet done is updated, so when an id
	 * sits in several groups, the newest pending one is finished.
	 */
	public synchronized void doneInFlight(SearchResultStored srs, ActionResult result) {
		InFlightGroups groupMap = getGroupMapForSearchTask(srs.getTaskInstanceId());
		for (InFlightName name : groupMap.getNames()) {
			Map<Long, InFlight> inF = groupMap.getInFlightForGroupName(name);
			if (inF.containsKey(srs.getId())) {
				InFlight inf = inF.get(srs.getId());
				if (!inf.isDone()) {
					inf.setDone(result);
					checkIfAllDone(groupMap, name);
					return;
				}
			}
		}
	}

	/**
	 * An unknown task gets an empty entry here; with no groups it reads as complete.
	 */
	public synchronized boolean completeForTaskId(String taskId) {
		InFlightGroups groupMap = getGroupMapForSearchTask(taskId);
		return groupMap.allDone();
	}

	/**
	 * Unlike the ActionResult variant, this marks the first matching entry even if it is already
	 * done, replacing its outcome.
	 */
	public synchronized void doneInFlight(SearchResultStored sr, QuarantineResult result) {
		InFlightGroups groupMap = getGroupMapForSearchTask(sr.getTaskInstanceId());
		for (InFlightName name : groupMap.getNames()) {
			Map<Long, InFlight> inF = groupMap.getInFlightForGroupName(name);
			if (inF.containsKey(sr.getId())) {
				InFlight inf = inF.get(sr.getId());
				inf.setDone(result);
				checkIfAllDone(groupMap, name);
				return;
			}
		}
	}

	private void checkIfAllDone(InFlightGroups groups, InFlightName name) {
		if (groups.allDone(name)) {
			name.setAllDone(true);
		}
	}

	/**
	 * Example: an entry added at 10:00 that is still pending at 10:31 is timed out and skipped, so
	 * the method returns false unless another group holds a fresher pending entry for the id; done
	 * entries never count.
	 */
	public synchronized boolean hasInFlight(Long searchId, String taskId) {
		boolean ret = false;
		InFlightGroups groupMap = getGroupMapForSearchTask(taskId);

		for (InFlightName name : groupMap.getNames()) {
			Map<Long, InFlight> inFlightMap = groupMap.getInFlightForGroupName(name);
			InFlight inf = inFlightMap.get(searchId);
			if (null != inf) {
				if (!inf.isDone()) {
					// time out an in-flight entry that has been pending for 30 minutes or more
					Instant when = inf.getAdded();
					if (when.plus(30L, ChronoUnit.MINUTES).isBefore(Instant.now())) {
						LOG.log(Level.INFO, "remove expired in-flight started at {0}", when);
						inf.setTimedOut();
						checkIfAllDone(groupMap, name);
					} else {
						return true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Merges group names from all tasks, removing rather than returning those flagged done more
	 * than EXPIRE_HOURS ago, then drops tasks left with no groups, including empty entries created
	 * by lookups.
	 */
	public synchronized Set<InFlightName> getGroupNames() {
		Set<InFlightName> ret = new HashSet<>();
		for (String taskId : inFlight.keySet()) {
			Set<InFlightName> expired = new HashSet<>();
			for (InFlightName inf : inFlight.get(taskId).getNames()) {
				if (inf.olderThanNHours(EXPIRE_HOURS)) {
					expired.add(inf);
				} else {
					ret.add(inf);
				}
			}
			if (!expired.isEmpty()) {
				inFlight.get(taskId).remove(expired);
			}
		}
		inFlight.entrySet().removeIf(e -> e.getValue().isEmpty());
		return ret;
	}

	/**
	 * Looking up a task that lacks this name adds an empty group for it there.
	 */
	synchronized List<InFlight> getInFlightForGroupName(InFlightName groupName) {
		List<InFlight> ret = new ArrayList<>();
		for (String taskId : inFlight.keySet()) {
			InFlightGroups groupMap = getGroupMapForSearchTask(taskId);
			Map<Long, InFlight> inF = groupMap.getInFlightForGroupName(groupName);
			if (!inF.isEmpty()) {
				ret.addAll(inF.values());
			}
		}
		return ret;
	}

	private InFlightGroups getGroupMapForSearchTask(String taskUUID) {
		if (!inFlight.containsKey(taskUUID)) {
			inFlight.put(taskUUID, new InFlightGroups());
		}
		return inFlight.get(taskUUID);
	}

	private Map<Long, InFlight> getSearchResultToInFlightMap(String taskUUID, InFlightName groupName) {
		InFlightGroups groupMap = getGroupMapForSearchTask(taskUUID);
		return groupMap.getInFlightForGroupName(groupName);
	}

}
