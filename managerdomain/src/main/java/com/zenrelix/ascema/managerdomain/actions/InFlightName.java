/*
 * Identifies a group of in-flight entries by its creation time and name, and carries a mutable
 * all-done flag together with the time it was set. Equality and hash use only time and name, so
 * flipping the flag does not disturb its use as a map key, and ordering puts the newest first.
 */
package com.zenrelix.ascema.managerdomain.actions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

public class InFlightName implements Comparable<InFlightName> {
	private final Instant when;
	private final String name;
	private boolean allDone;
	private Instant whenDone;

	public InFlightName(String name) {
		this.whenDone = null;
		this.name = name;
		this.when = Instant.now();
	}

	/**
	 * Leaves the done time unset, so a name built this way never expires until setAllDone is
	 * called.
	 */
	public InFlightName(Instant when, String name, boolean allDone) {
		this.when = when;
		this.name = name;
		this.allDone = allDone;
	}

	public Instant getWhen() {
		return when;
	}

	public String getName() {
		return name;
	}

	public boolean isAllDone() {
		return allDone;
	}

	/**
	 * The done time is stamped even when the flag is set to false.
	 */
	public void setAllDone(boolean allDone) {
		this.allDone = allDone;
		this.whenDone = Instant.now();
	}

	/**
	 * See if this group was marked done more than n hours ago, and hence should be removed from the collection.
	 * @param n
	 *        hours to expire after
	 * @return true if it should expire
	 */
	public boolean olderThanNHours(int n) {
		if (whenDone == null) {
			return false;
		}
		// Example: marked done at 10:00 with n of 4, this is false at 13:59 and true from just
		// after 14:00.
		return Instant.now().minus(n, ChronoUnit.HOURS).isAfter(whenDone);
	}

	@Override
	public int compareTo(InFlightName o) {
		// Reversed comparison, so sorting puts later creation times first.
		return o.when.compareTo(this.when);
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(this.when);
		hash = 97 * hash + Objects.hashCode(this.name);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final InFlightName other = (InFlightName) obj;
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		return Objects.equals(this.when, other.when);
	}

}
