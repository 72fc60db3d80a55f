/*
 * A serializable snapshot built from one DailyRecord and a TimePeriod. The constructor turns each
 * count map in the record into an array of small immutable count objects, formats the start and
 * end dates as text, and derives a mean time to resolution. Enum keys and the period are exposed
 * as ordinals, so readers must decode them by position. getStatusReasonCounts builds one group per
 * ResultStatus, with totals summed at both the group and the top level.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.managerdomain.domain.TimePeriod;
import com.zenrelix.ascema.managerservice.domain.DailyRecord;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeroDataRecord implements Serializable {
private static final long	serialVersionUID	= 1L;

	/**
	 * Pairs a ResultStatusReason, kept as its ordinal, with a count.
	 */
	public static class ReasonCount {
		private final int reason;
		private final int count;
		public ReasonCount(ResultStatusReason reason, int count) {
			this.reason = reason.ordinal();
			this.count = count;
		}
		public int getReason() {
			return reason;
		}
		public int getCount() {
			return count;
		}
	}
	
	/**
	 * Groups the reason counts for one status. total is the sum of their counts, computed once in
	 * the constructor; for example, counts 2 and 5 give 7. An empty list gives an empty array and
	 * total 0.
	 */
	public static class StatusReasonCount {
		private final int status;
		private final ReasonCount[] reasons;
		private int total;
		public StatusReasonCount(ResultStatus status, List<ReasonCount> in) {
			this.status = status.ordinal();
			// The list is copied into a new array, so later changes to the list do not reach this
			// object.
			this.reasons = in.toArray(new ReasonCount[0]);
			total = 0;
			for(ReasonCount rc : in) {
				total += rc.count;
			}
		}
		public int getStatus() {
			return status;
		}
		public ReasonCount[] getReasons() {
			return reasons;
		}
		public int getTotal() {
			return total;
		}
	}
	
	/**
	 * The top-level total is the sum of the group totals, so it equals the sum of every reason
	 * count across all statuses.
	 */
	public static class StatusReasonCounts {
		private final StatusReasonCount[] counts;
		private int total;
		public StatusReasonCounts(List<StatusReasonCount> c) {
			this.counts = c.toArray(new StatusReasonCount[0]);
			total = 0;
			// The lambda may add to total because total is a field of this object, not a local
			// variable.
			c.forEach(src -> total += src.total);
		}
		
		public StatusReasonCount[] getCounts() {
			return counts;
		}
		public int getTotal() {
			return total;
		}
	}
	
	/**
	 * Stores the DeviceType as its ordinal, matching how the status and reason enums are kept.
	 */
	public static class DeviceTypeCount {
		private final int type;
		private final int count;
		public DeviceTypeCount(DeviceType type, int count) {
			this.type = type.ordinal();
			this.count = count;
		}
		public int getType() {
			return type;
		}
		public int getCount() {
			return count;
		}
		
	}
	
	public static class LocationCount {
		private final String location;
		private final int count;
		public LocationCount(String loc, int count) {
			this.location = loc;
			this.count = count;
		}
		public String getLocation() {
			return location;
		}
		public int getCount() {
			return count;
		}
	}
	
	public static class PatternCount {
		private final String pattern;
		private final int count;
		public PatternCount(String pat, int count) {
			this.pattern = pat;
			this.count = count;
		}
		public String getPattern() {
			return pattern;
		}
		public int getCount() {
			return count;
		}
	}
	
	/**
	 * Keeps only the area's display name, not the NamedArea itself.
	 */
	public static class NamedAreaCount {
		private final String area;
		private final int count;
		public NamedAreaCount(NamedArea na, int count) {
			this.area = na.getDisplayName();
			this.count = count;
		}
		public String getArea() {
			return area;
		}
		public int getCount() {
			return count;
		}

	}
	
	private final TimePeriod timePeriod;
	private final String startDate;
	private final String endDate;
	private final StatusReasonCounts countsByStatusAndReason;
	private final StatusReasonCounts activityByStatusAndReason;
	private final DeviceTypeCount[] countByDeviceType;
	private final NamedAreaCount[] countByNamedArea;
	private final LocationCount[] countByLocation;
	private final PatternCount[] countByPattern;
	private final double meanTimeTillResolution;
	private final String label;
	private final String yearLabel;
	
	public HeroDataRecord(DailyRecord in, TimePeriod tp) {
		this.timePeriod = tp;
		// Both dates are turned into text with DateTimeFormatter.ISO_DATE, so the record carries
		// strings rather than date objects.
		startDate = in.getRecordDate().format(DateTimeFormatter.ISO_DATE);
		endDate = in.getEndDate().format(DateTimeFormatter.ISO_DATE);
		this.label = in.getLabel();
		this.yearLabel = in.getYearLabel();
		
		Map<DeviceType, Integer> dtcount = in.getCountByDeviceType();
		List<DeviceTypeCount> dtc = new ArrayList<>();
		// Array order follows the map's key iteration order, which depends on the map DailyRecord
		// returns. The named-area, location and pattern maps below are converted the same way.
		for(DeviceType dt : dtcount.keySet()) {
			dtc.add(new DeviceTypeCount(dt, dtcount.getOrDefault(dt, Integer.valueOf(0)).intValue()));
		}
		countByDeviceType = dtc.toArray(new DeviceTypeCount[0]);
		
		Map<NamedArea, Integer> namedcount = in.getCountByNamedArea();
		List<NamedAreaCount> nac = new ArrayList<NamedAreaCount>();
		for(NamedArea na : namedcount.keySet()) {
			nac.add(new NamedAreaCount(na, namedcount.getOrDefault(na, Integer.valueOf(0)).intValue()));
		}
		countByNamedArea = nac.toArray(new NamedAreaCount[0]);
		
		Map<String, Integer> loccount = in.getCountByLocation();
		List<LocationCount> loc = new ArrayList<LocationCount>();
		for(String s : loccount.keySet()) {
			loc.add(new LocationCount(s, loccount.getOrDefault(s,  Integer.valueOf(0)).intValue()));
		}
		countByLocation = loc.toArray(new LocationCount[0]);
		
		Map<String, Integer> patcount = in.getCountByPattern();
		List<PatternCount> pc = new ArrayList<>();
		for(String s : patcount.keySet()) {
			pc.add(new PatternCount(s, patcount.getOrDefault(s, Integer.valueOf(0)).intValue()));
		}
		countByPattern = pc.toArray(new PatternCount[0]);
		
		countsByStatusAndReason = getStatusReasonCounts(in.getCountsByStatusAndReason());
		activityByStatusAndReason = getStatusReasonCounts(in.getActivityByStatusAndReason());
		// Total days to resolution divided by the number resolved, or 0 when nothing was resolved,
		// so the division never has a zero divisor. Example: 12 days over 4 resolved gives 3.
		meanTimeTillResolution = in.getTotalresolved() > 0 ?  (in.getTotalDaysTillResolution() / in.getTotalresolved()) : 0;
	}
	
	/**
	 * Walks ResultStatus.values() rather than the map's keys, so the result has exactly one group
	 * per status in declaration order. A status missing from the map gets an empty group with
	 * total 0, and keys absent from that enum cannot appear.
	 */
	private StatusReasonCounts getStatusReasonCounts(Map<ResultStatus, Map<ResultStatusReason, Integer>> in) {
		List<StatusReasonCount> ret = new ArrayList<>();
		for(ResultStatus status : ResultStatus.values()) {
			Map<ResultStatusReason, Integer> reasonc = in.get(status);
			if (reasonc != null) {
				List<ReasonCount> reasonCounts = new ArrayList<>();
				for(ResultStatusReason rsr : reasonc.keySet()) {
					ReasonCount rc = new ReasonCount(rsr, reasonc.get(rsr));
					reasonCounts.add(rc);
				}
				ret.add(new StatusReasonCount(status, reasonCounts));
			} else {
				ret.add(new StatusReasonCount(status, Collections.emptyList()));
			}
		}
		return new StatusReasonCounts(ret);
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public StatusReasonCounts getCountsByStatusAndReason() {
		return countsByStatusAndReason;
	}

	public StatusReasonCounts getActivityByStatusAndReason() {
		return activityByStatusAndReason;
	}

	public DeviceTypeCount[] getCountByDeviceType() {
		return countByDeviceType;
	}

	public NamedAreaCount[] getCountByNamedArea() {
		return countByNamedArea;
	}

	public LocationCount[] getCountByLocation() {
		return countByLocation;
	}

	public PatternCount[] getCountByPattern() {
		return countByPattern;
	}

	public double getMeanTimeTillResolution() {
		return meanTimeTillResolution;
	}

	/**
	 * Returns the period's ordinal rather than the enum. A null period passed to the constructor
	 * makes this throw NullPointerException.
	 */
	public int getTimePeriod() {
		return timePeriod.ordinal();
	}

	public String getLabel() {
		return label;
	}

	public String getYearLabel() {
		return yearLabel;
	}
	
	
}
