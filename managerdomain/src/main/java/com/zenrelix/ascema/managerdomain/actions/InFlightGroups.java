/*
 * Wraps one task's map from group name to search result id to entry. It answers whether one group
 * or all groups are finished and creates a group on first lookup.
 */
package com.zenrelix.ascema.managerdomain.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This is just a wrapper to make the code more readable
 */
public class InFlightGroups {
	private final Map<InFlightName, Map<Long, InFlight>> inflightGroup = new HashMap<>();

	/**
	 * Returns a fresh copy ordered newest first by InFlightName.compareTo, so callers may remove
	 * groups while looping over it.
	 */
	Set<InFlightName> getNames() {
		List<InFlightName> sorted = new ArrayList<>(inflightGroup.keySet());
		sorted.sort(null);
		return new LinkedHashSet<>(sorted);
	}

	void remove(Set<InFlightName> names) {
		for (InFlightName name : names) {
			inflightGroup.remove(name);
		}
	}

	/**
	 * A task with no groups counts as all done.
	 */
	boolean allDone() {
		for (InFlightName inf : inflightGroup.keySet()) {
			if (!inf.isAllDone()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An unknown or empty group counts as done.
	 */
	boolean allDone(InFlightName name) {
		if (inflightGroup.containsKey(name)) {
			for (InFlight inf : inflightGroup.get(name).values()) {
				if (!inf.isDone()) {
					return false;
				}
			}
		}
		return true;
	}

	boolean isEmpty() {
		return inflightGroup.isEmpty();
	}

	Map<Long, InFlight> getInFlightForGroupName(InFlightName name) {
		if (!inflightGroup.containsKey(name)) {
			inflightGroup.put(name, new HashMap<>());
		}
		return inflightGroup.get(name);
	}

}
