/*
 * Immutable carrier for a list of data points, the total count available and the number ignored.
 * All three are final and set only by the constructor, which stores the given list reference
 * directly.
 */
package com.zenrelix.ascema.managerpersistence.results;

import java.io.Serializable;
import java.util.List;

public class DataPointSlice implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final List<DataPoint> dataPoints;
	
	private final int totalAvailable;

	private final int numIgnored;

	public DataPointSlice(List<DataPoint> dataPoints, int totalAvailable, int numIgnored) {
		this.dataPoints = dataPoints;
		this.totalAvailable = totalAvailable;
		this.numIgnored = numIgnored;
	}

	public List<DataPoint> getDataPoints() {
		return dataPoints;
	}

	public int getTotalAvailable() {
		return totalAvailable;
	}

	public int getNumIgnored() {
		return numIgnored;
	}
}
