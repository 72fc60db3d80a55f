package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree node that groups data points; top nodes carry only the key they group by, and inter nodes
 * copy a leaf.
 */
public final class DataPointWithChildren extends DataPoint {

	private static final long serialVersionUID = 1L;

	private final List<DataPoint> children;

	// raw all
	private int numChildrenAvailable;

	private List<String> repoPathsAvailable;

	private List<Long> idsAvailable;

	private int numIgnored = 0;

	private int numFiltered = 0;

	/**
	 * Each top-level factory fills only the one key it groups by and leaves every other key as an
	 * empty string.
	 */
	public static DataPointWithChildren topLevelDevice(final String deviceName, final String deviceId) {
		return new DataPointWithChildren(TYPE.TOP, deviceId, deviceName, "", "", "", "", "", "", "", "");
	}

	public static DataPointWithChildren topLevelUser(final String user, final String userId) {
		return new DataPointWithChildren(TYPE.TOP, "", "", user, userId, "", "", "", "", "", "");
	}

	public static DataPointWithChildren topLevelFile(final String filePath, final String link) {
		return new DataPointWithChildren(TYPE.TOP, "", "", "", "", "", filePath, link, "", "", "");
	}
	
	public static DataPointWithChildren topLevelPattern(final String patternName) {
		return new DataPointWithChildren(TYPE.TOP, "", "", "", "", "", "", "", patternName, "", "");
	}

    public static DataPointWithChildren topLevelNamedArea(final String area) {
        return new DataPointWithChildren(TYPE.TOP, "", "", "", "", "", "", "", "", area, "");
    }
    
    public static DataPointWithChildren topLevelRepoPath(final String repoPath) {
        return new DataPointWithChildren(TYPE.TOP, "", "", "", "", "", "", "", "", "", repoPath);
    }

	public static DataPointWithChildren inter(DataPoint leaf) {
		return new DataPointWithChildren(DataPoint.TYPE.INTER, leaf);
	}

	public static DataPointWithChildren inter(SkeletonDataPoint leaf) {
		return new DataPointWithChildren(DataPoint.TYPE.INTER, leaf);
	}

	private DataPointWithChildren(final TYPE type, final SkeletonDataPoint dp) {
		super(type, dp);
		this.children = new ArrayList<>();
		this.repoPathsAvailable = new ArrayList<>();
		this.idsAvailable = new ArrayList<>();
		this.numChildrenAvailable = 0;
	}

	private DataPointWithChildren(final TYPE type, final DataPoint dp) {
		super(type, dp);
		this.children = new ArrayList<>();
		this.repoPathsAvailable = new ArrayList<>();
		this.idsAvailable = new ArrayList<>();
		this.numChildrenAvailable = 0;
	}

	private DataPointWithChildren(
			final TYPE type, 
			final String deviceId, 
			final String deviceName, 
			final String user, 
			final String userId, 
			final String fileName,
			final String filePath,
			final String link,
			final String patternName,
            final String area,
            final String repopath
            ) {
		super(type, deviceId, deviceName, user, userId, fileName, filePath, link, patternName, area, repopath);
		this.children = new ArrayList<>();
		this.repoPathsAvailable = new ArrayList<>();
		this.idsAvailable = new ArrayList<>();
		this.numChildrenAvailable = 0;
	}

	/**
	 * @return the children
	 */
	@Override
	public List<DataPoint> getChildren() {
		return children;
	}

        /**
         * Replaces the children and updates the confidence of this node to the
         * maximum of its children. This can be quarantined only if all
         * children can be; the quarantine status and other state are taken
         * from the first child after sorting.
         * 
         * @param in 
         */
	public void setChildren(List<DataPoint> in) {
		// Clearing and refilling keeps the same list instance, so any reference obtained from
		// getChildren sees the new children.
		children.clear();
		children.addAll(in);
		// Starts from the NONE level so an empty input leaves the node at NONE and canQuarantine
		// stays true.
		WebConfidenceLevel conf = WebConfidenceLevel.fromConfidence(Confidence.NONE);
		boolean canQuarantine = true;
		for (DataPoint dp : children) {
			if (dp.getMaxConfidence().id > conf.id) {
				conf = dp.getMaxConfidence();
			}
			if (!dp.isCanQuarantine()) {
				canQuarantine = false;
			}
			// If several children are not current, the last one's version is kept.
			if (!dp.isIsCurrentVersion()) {
				this.setIsCurrentVersion(false);
				this.setVersion(dp.getVersion());
			}
			// The action flags are only ever switched on here, never reset, so flags set by
			// earlier calls stay on.
			if (dp.isHasActions()) {
				this.setHasActions(true);
			}
			if (dp.isHasPerformedAction()) {
				this.setHasPerformedAction(true);
			}
			if (dp.isHasIgnoredAction()) {
				this.setHasIgnoredAction(true);
			}
			// Labels from each child are merged into this node's own set, which must already
			// exist.
			patternClassificationLabels.addAll(dp.getPatternClassificationLabels());
		}
		// Locations are compared only when both are non-negative; when both are negative file
		// paths are compared, and those must not be null. Children with a non-negative location
		// come before those without.
		Collections.sort(children, (o1, o2) -> {
			if (o1.getLocation() >= 0 && o2.getLocation() >= 0) {
				return Integer.compare(o1.getLocation(), o2.getLocation());
			} else if (o1.getLocation() < 0 && o2.getLocation() < 0) {
				return o1.getFilePath().compareTo(o2.getFilePath());
			} else {
				return o1.getLocation() >= 0 ? -1 : 1;
			}
		});

		setCanQuarantine(canQuarantine);
		setMaxConfidence(conf);
		if (!children.isEmpty()) {
			DataPoint dp = children.get(0);
			// Only intermediate nodes copy the repository flags, because all their children share
			// one repository.
			if (isIsIntermediateNode()) {
				// all the NP have same repository 
				isAlfresco = dp.isAlfresco;
				isAtlassian = dp.isAtlassian;
				isEndpoint = dp.isEndpoint;
	            isGoogle = dp.isGoogle;
	            isO365 = dp.isO365;
				deviceType = dp.deviceType;
				
				displayAction = dp.displayAction;
			}
			// Quarantine state is copied from the first child after sorting, and only for nodes
			// grouped by file.
			if (getFilePath() != null && !getFilePath().isEmpty()) {
                setQuarantined(dp.isQuarantined());
                setQuarantinePath(dp.getQuarantinePath());
            }
			if (getDeviceName() != null && !getDeviceName().isEmpty()) {
				// from the top of the tree we can take whatever state from first child
				isEndpoint = dp.isEndpoint;
				setDeviceOnline(dp.isDeviceOnline());
			}
			// Action state is copied from the first child after sorting for every node kind.
			inFlightAction = dp.inFlightAction;
			deferredActions = dp.deferredActions;
		}
	}

	/**
	 * The number of matches from this parent that was possible to child or
	 * descendant, before any filters were applied.
	 *
	 * @return
	 */
	@Override
	public int getNumChildrenAvailable() {
		return numChildrenAvailable;
	}

	public void setNumChildrenAvailable(int numChildrenAvailable) {
		this.numChildrenAvailable = numChildrenAvailable;
	}

	public void addNumChildrenAvailable(int size) {
		this.numChildrenAvailable += size;
	}

	/**
	 * The repo paths available for selection that are not among the leaves of
	 * the current children.
	 */
	public List<String> getRepoPathsAvailable() {
		return repoPathsAvailable;
	}

	public List<Long> getIdsAvailable() {
		return idsAvailable;
	}

	/**
	 * Collects the match ids and repo paths in allinters that are not among
	 * the leaves of the current children.
	 * 
	 * @param allinters 
	 */
	public void setAvailableForSelection(Map<String, List<SkeletonDataPoint>> allinters) {
		// Builds the current id and repo path sets from grandchildren, so children are expected to
		// be intermediate nodes.
		Set<String> currentRp = new HashSet<>();
		Set<String> availableRp = new HashSet<>();
		Set<Long> availableId = new HashSet<>();
		Set<Long> currentId = new HashSet<>();

		for (DataPoint dp : children) {
			for (DataPoint leaf : dp.getChildren()) {
				currentId.add(leaf.getId());

				// Empty repo paths are skipped on both sides and so never appear as available.
				if (!leaf.getRepoPath().isEmpty()) {
					currentRp.add(leaf.getRepoPath());
				}
			}
		}

		for (List<SkeletonDataPoint> list : allinters.values()) {
			for (SkeletonDataPoint leaf : list) {
				if (!currentId.contains(leaf.getMatchId())) {
					availableId.add(leaf.getMatchId());
				}
				if (!leaf.getRepoPath().isEmpty() && !currentRp.contains(leaf.getRepoPath())) {
					availableRp.add(leaf.getRepoPath());
				}
			}
		}

		// Built from hash sets, so entries have no stable order and no duplicates; both lists are
		// replaced rather than added to.
		repoPathsAvailable = new ArrayList<>(availableRp);
		idsAvailable = new ArrayList<>(availableId);
	}

	public int getNumIgnored() {
		return numIgnored;
	}

	public void setNumIgnored(int numIgnored) {
		this.numIgnored = numIgnored;
	}

	public int getNumFiltered() {
		return numFiltered;
	}

	public void setNumFiltered(int numFiltered) {
		this.numFiltered = numFiltered;
	}

}
