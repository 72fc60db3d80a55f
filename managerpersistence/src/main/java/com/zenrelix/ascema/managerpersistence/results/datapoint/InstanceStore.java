/*
 * Builds grouped result views in three levels: top-level keys (user, device, file, pattern, named
 * area or repo path), intermediate keys under each (file paths, or pattern names when grouping by
 * file), and leaf data points under each pair. Key lists come from the two shared key caches. Leaf
 * rows come from the repository, are filtered in memory by confidence and status, then loaded as
 * DataPoints and checked against the ignore patterns. getSlice pages over top-level keys and
 * getSubSlice pages the intermediate nodes of one key. getLeafResultsAsStream streams export rows
 * for every matching key. invalidateCaches drops cached key lists for a task.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managercore.hashing.StringHashing;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerpersistence.DBConfigSettings;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;
import com.zenrelix.ascema.managerpersistence.exportdata.ExportData;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.results.DataPointWithChildren;
import com.zenrelix.ascema.managerpersistence.results.ResultEncryptorCache;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IPatternIgnoreController;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstanceStore {
	private static final Logger LOG = Logger.getLogger(InstanceStore.class.getName());
	
	@Autowired
	private DataPointFac dpFac;

	@Autowired
	private IDataPointRepo dpRepo;
	
	@Autowired
	private EntityManager entityManager;
	
	/**
	 * Set through the autowired setter below; used to check each loaded DataPoint against the
	 * ignore patterns.
	 */
	private IPatternIgnoreController ignoresHelper;

	/**
	 * Both caches live as long as this service and are shared by every request, so stale entries
	 * stay until invalidateCaches runs or they expire.
	 */
	private final InterKeyCache interCache = new InterKeyCache();
	private final TopKeyCache topCache = new TopKeyCache();
	
	
	@Autowired 
	public void setIPatternIgnoreController(IPatternIgnoreController controller){
		ignoresHelper = controller;
	}	

	/**
	 * Fetches the matching top-level keys, splits them with Lists.partition into chunks no larger
	 * than the configured query-parameter limit, and makes one repository query per chunk. With
	 * 2500 keys and a limit of 1000, the chunks hold 1000, 1000 and 500 keys. The stream is lazy,
	 * so each chunk is queried only when the consumer reaches it.
	 */
	Stream<IExportData> getLeafResultsAsStream(DataRequest req){
		List<String> taskIds = req.getTaskIds();
		String keyFilterString = req.getFilter().getKeyFilterString();
		GroupBy groupBy = req.getGroupby();
		boolean showIgnored = req.getFilter().isShowIgnore();
		// The enum ordinal is compared below with the id of each data point's maximum confidence.
		int minConfidence = req.getFilter().getMinConfidence().ordinal();

		List<String> allKeys = getTopLevelKeys(taskIds, keyFilterString, groupBy);
		List<String> statuses = req.getFilter().getStatuses();
		
		List<List<String>> chunks = Lists.partition(allKeys, DBConfigSettings.getMaxQueryParams());
		
		return chunks.stream()
				.map(chunk -> getStream(statuses, showIgnored, groupBy, taskIds, chunk, req.isShowEncrypted(), minConfidence))
				.flatMap(i -> i);
	}
	
	private Stream<ExportData> getStream(List<String> statuses, boolean showIgnored, GroupBy groupBy, 
			List<String> taskIds, List<String> chunk, boolean showEncrypted, int minConfidence){
		
		// Rejected rows come back as nullData placeholders, and this filter removes them.
		return getStreamForGroupby(groupBy, taskIds, chunk)
				.map(sdp -> exportDataFromDataPoint(showIgnored, statuses, sdp, showEncrypted, minConfidence))
				.filter(ed -> !ed.isNullData());				
	}
	
	private ExportData exportDataFromDataPoint(boolean showIgnored, List<String> statuses, SkeletonDataPoint sdp, 
			boolean showEncrypted, int minConfidence){
		
		// The full DataPoint is built before the skeleton entity is detached, so the persistence
		// context does not keep every row that passes through the stream.
		DataPoint dp = dpFac.getDataPoint(sdp);
		entityManager.detach(sdp);
		
		// A row is exported only if its display status is requested, it is not ignored (unless
		// ignored rows are shown), and its confidence reaches the minimum.
		if(statuses.contains(dp.getDisplayStatus()) &&
			(showIgnored || !ignoresHelper.datapointIsIgnored(dp)) &&
			dp.getMaxConfidence().getId() >= minConfidence){
			
			// In encrypted mode the encryptor is looked up per row by the data point's device id.
			if(showEncrypted)
				return ExportData.fromResult(dp, 
						ResultEncryptorCache.getInstance().getEncryptorForDeviceId(dp.getDeviceId()));
			else
				return ExportData.fromResult(dp);
		}
		else{
			return ExportData.nullData();
		}
	}
	
	/**
	 * USER and any unlisted grouping both use the user-name query.
	 */
	private Stream<SkeletonDataPoint> getStreamForGroupby(GroupBy gb, List<String> taskIds, List<String> keys){
		switch(gb){
			case DEVICE:
				return dpRepo.getAllFromTaskIdsAndDeviceNames(taskIds, keys);
			case FILE:
				return dpRepo.getAllFromTaskIdsAndFilePaths(taskIds, keys);
			case NAMED_AREA:
				return dpRepo.getAllFromTaskIdsAndAreas(taskIds, keys);
			case PATTERN:
				return dpRepo.getAllFromTaskIdsAndPatternNames(taskIds, keys);
			case REPO_PATH:
				return dpRepo.getAllFromTaskIdsAndRepoPaths(taskIds, keys);
			case USER:
			default:
				return dpRepo.getAllFromTaskIdsAndUserNames(taskIds, keys);		
		}
	}
		
	Optional<DataPointSlice> getSlice(DataRequest dr){
		// Only the data point factory cache is cleared here; the key caches are left as they are.
		if(dr.getFilter().isForceRefresh())
			dpFac.clearCache();
		
		List<String> taskIds = dr.getTaskIds();
		String keyFilterString = dr.getFilter().getKeyFilterString();
		GroupBy groupBy = dr.getGroupby();
		List<String> allKeys = getTopLevelKeys(taskIds, keyFilterString, groupBy);
		int numRecords = allKeys.size();
		int start = dr.getStart();
		int rows = dr.getRows();
		
		// An out-of-range start falls back to the first key. With 40 keys, a start of 50 becomes
		// 0. A start equal to the key count is kept and yields an empty slice.
		if (start < 0 || start > numRecords)
			start = 0;
		
		// A non-positive page size falls back to 10 rows.
		if (rows <= 0)
			rows = 10;
		
		return fillSlice(allKeys, taskIds, groupBy, numRecords, start, rows, dr.getFilter());
	}
		
	/**
	 * Pages the intermediate nodes under the single key dr.getKey(), using the request's start and
	 * rows directly, and returns only the node list from the holder.
	 */
	List<DataPoint> getSubSlice(DataRequest dr) {	
		List<String> taskIds = dr.getTaskIds();
		String key = dr.getKey();
		GroupBy groupBy = dr.getGroupby();
		int subStart = dr.getStart();
		int subRows = dr.getRows();
		
		List<String> allinters = getAllInterKeys(groupBy, taskIds, key);
		DataPointWithChildren dummyTop = addInterNodes(taskIds, allinters, subStart, subRows,
					key, groupBy, dr.getFilter());
		return dummyTop.getChildren();
	}

	/**
	 * Walks the keys from start until rows keys with visible children have been added or the keys
	 * run out. Keys whose children are all filtered or ignored are skipped and counted, so the
	 * reported total is numRecords minus the skips seen in this window only. For example, with
	 * rows 10 and keys 3 and 7 empty, it reads 12 keys, adds 10, and reports numRecords − 2. The
	 * result is in the TreeMap's case-sensitive key order.
	 */
	private Optional<DataPointSlice> fillSlice(List<String> allKeys, List<String> taskIds, GroupBy groupBy,
			int numRecords, int start, int rows, DataRequestFilter filter){
		
		Map<String, DataPointWithChildren> map = new TreeMap<>(); 
		int filteredOut = 0;
		int added = 0;
		int ignoredCount = 0;
		
		while(added < rows && start < numRecords){
			String key = allKeys.get(start);
	
			List<String> allinters = getAllInterKeys(groupBy, taskIds, key);
			// Each top-level key gets up to rows of its own intermediate nodes, always starting
			// from the first one.
			DataPointWithChildren dummyTop = addInterNodes(taskIds, allinters, 0, rows,
					key, groupBy, filter);
			
			// If dummy.dataPoints is empty add to num filtered and increment start
			// otherwise do the following
			if (!dummyTop.getChildren().isEmpty()) {
				// The first visible child supplies the device id, link or user id that the
				// top-level node needs.
				DataPoint dp = dummyTop.getChildren().get(0);
				
				DataPointWithChildren topLevelDp = map.get(key);
				if(topLevelDp == null){
					switch(groupBy){
						case DEVICE:
							topLevelDp = DataPointWithChildren.topLevelDevice(key, dp.getDeviceId());
							break;
						case FILE:
							topLevelDp = DataPointWithChildren.topLevelFile(key, dp.getLink());
							break;
						case NAMED_AREA:
							topLevelDp = DataPointWithChildren.topLevelNamedArea(key);
							break;
						case PATTERN:
							topLevelDp = DataPointWithChildren.topLevelPattern(key);		
							break;
						case REPO_PATH:
							topLevelDp = DataPointWithChildren.topLevelRepoPath(key);
							break;
						case USER:
						default:
							topLevelDp = DataPointWithChildren.topLevelUser(key, dp.getUserId());
							break;
					}
					
					map.put(key, topLevelDp);
				}
				
				topLevelDp.addNumChildrenAvailable(dummyTop.getNumChildrenAvailable());
				topLevelDp.setChildren(dummyTop.getChildren());
				
				start++;
				added++;
			} else {
				filteredOut++;
				start++;
			}
			// Ignored counts are added for skipped keys as well as for shown ones.
			ignoredCount += dummyTop.getNumIgnored();
		}
		
		// The Optional is always present, even when the slice is empty.
		return Optional.of(new DataPointSlice(new ArrayList<>(map.values()), numRecords - filteredOut, ignoredCount));
	}
	
		
	
	
	/**
	 * Gives the second-level key a leaf belongs to; getLeafNodes sorts leaves by it.
	 */
	private String getInterKey(GroupBy topLevelGroupby, SkeletonDataPoint dp){
		//If we are grouping by file we want show by pattern.
		if (topLevelGroupby.equals(GroupBy.FILE))
			return dp.getPatternName();
		else
			//For any other grouping we will show by file path.
			return dp.getFilePath();
	}
	
	/**
	 * count indexes allinters, while subStart counts page slots from the requested offset. An
	 * intermediate node with no visible children is dropped without using a slot, so the next one
	 * takes its place. A key with no repository rows does use a slot. For example, with subStart
	 * 0, subRows 2 and nodes [a,b,c] where b is fully filtered: a is added, b is dropped, c is
	 * added, and 2 is reported as available. totalAvailable starts at allinters.size() and is
	 * reduced only for dropped nodes that were visited.
	 */
	private DataPointWithChildren addInterNodes(List<String> taskIds, List<String> allinters, int subStart, int subRows,
			String topLevelKey, GroupBy groupBy, DataRequestFilter filter) {
		
		//Final list of children
		List<DataPoint> ret = new ArrayList<>();
		int topNumIgnored = 0;
		int topNumFiltered = 0;
		//Total number of child nodes for this parent node
		int totalAvailable = allinters.size();
		
		int count = subStart;
		int end = subStart + subRows; 
		
		// Fill up and inter then remove if no children are found after
		// filtering
		while (subStart < end && count < allinters.size()) {
			int numIgnored = 0, numFiltered = 0;
			
			String interKey = allinters.get(count);
			List<SkeletonDataPoint> values = getLeafNodes(interKey, topLevelKey, groupBy, taskIds);
			
			if (values.isEmpty()) {
				String message = "No Matches? {0} {1} {2} {3}";
				LOG.log(Level.WARNING, message, 
						new Object[]{interKey, topLevelKey, groupBy, taskIds});
				subStart++;
				count++;
				continue;
			}

			//get parent of the first resultantDataPoint
			DataPointWithChildren inter = DataPointWithChildren.inter(values.get(0));
			// Detaching every row keeps the persistence context from holding all leaves while many
			// keys are walked.
			for(SkeletonDataPoint sdp : values){
				entityManager.detach(sdp);
			}
			//Figure out had many files are filtered out by the filter
			int leafNodeSize = values.size();		
			
			// Apply the filter in memory first
			List<SkeletonDataPointSmall> filteredList = filterDataPoints(values, filter);
			List<DataPoint> children = new ArrayList<>();

			// numFiltered counts leaf rows rejected for confidence or status under this
			// intermediate node.
			numFiltered += leafNodeSize - filteredList.size();

			// If some of the data points are left over load them
			// and check them against the ignores.
			if (!filteredList.isEmpty()) {

				List<DataPoint> listBeforeIgnoring = dpFac.getDataPoints(filteredList);
				
				for (DataPoint dp : listBeforeIgnoring) {
					// Ignored points are always counted, but kept and flagged only when the filter
					// shows ignores.
					if(ignoresHelper.datapointIsIgnored(dp)){
						// if dp is ignored set ignoredDataPoints
						if (filter.isShowIgnore()) {
							// if we are showing ignores
							dp.setIsIgnored(true);
							children.add(dp);
						}
						numIgnored++;
					}else{
						children.add(dp);
					}
				}

				//Calculate the number of top level ignored
				topNumIgnored += numIgnored;
			}
			
			// If the parent node has no children remove it
			// otherwise set its children and counts
			if (children.isEmpty()) {
				// The dropped node no longer counts as available. topNumFiltered counts
				// intermediate nodes lost to in-memory filtering, not leaf rows.
				totalAvailable--;
				
				// if this inter didnt have any children to show but did break
				//when it was filtered in memory
				if(numFiltered > 0)
					topNumFiltered++;
				
				count++;
				continue;
			}

			// Available children equal the visible children because the whole leaf list is kept,
			// not paged.
			inter.setChildren(children);
			inter.setNumChildrenAvailable(children.size());
			inter.setNumFiltered(numFiltered);
			inter.setNumIgnored(numIgnored);
			
			ret.add(inter);
			subStart++;
			count ++;
		}
		
		// The top-level named-area node is used only as a holder; callers read its children and
		// its counts.
		DataPointWithChildren dpc = DataPointWithChildren.topLevelNamedArea("dummy");
		dpc.addNumChildrenAvailable(totalAvailable);
		dpc.setChildren(ret);
		dpc.setNumFiltered(topNumFiltered);
		dpc.setNumIgnored(topNumIgnored);
		
		return dpc;
	}

	//Filter out a list of DataPoints with respect to a filter
	private List<SkeletonDataPointSmall> filterDataPoints(List<SkeletonDataPoint> dps, DataRequestFilter filter) {
		
		//For each item in dps returns a corresponding item if items passes filter
		//Otherwise returns nothing
		final List<SkeletonDataPointSmall> filteredList = 
				dps.stream().filter(dp -> {
					// A leaf passes when its stored max confidence is at least the filter's
					// ordinal and its display status is listed. Passing rows become small id
					// records, with the retrieval flag set when the repo path is non-empty.
					if (	dp.getMaxConfidence() >= filter.getMinConfidence().ordinal() &&
							filter.getStatuses().contains(dp.getDisplayStatus()))
						return true;
					else
						return false;
					})
				.map(s -> new SkeletonDataPointSmall(s.getResultId(), s.getMatchId(), !s.getRepoPath().isEmpty(),
						s.getDeviceId(), s.getTaskInstanceId()))
				.collect(Collectors.toList());
		
		return filteredList;
	}

	/**
	 * Cached per grouping, task id list and filter string; see TopKeyCache.
	 */
	private List<String> getTopLevelKeys(List<String> taskIds, String keyFilterString, GroupBy groupBy){
		return topCache.getValues(dpRepo, groupBy, taskIds, keyFilterString);
	}

	/**
	 * Cached per grouping, task id list and top-level key; see InterKeyCache.
	 */
	private List<String> getAllInterKeys(GroupBy gb, List<String> taskIds, String key) {
		return interCache.getValues(dpRepo, gb, taskIds, key);
	}
	
	/**
	 * This method will take a topLevelKey and interKey and a GroupBy and return all associated
	 * rows.
	 * @param interKey
	 * @param topLevelKey
	 * @param groupBy
	 * @param taskIds
	 * @return 
	 */
	private List<SkeletonDataPoint> getLeafNodes(String interKey, String topLevelKey, GroupBy groupBy, List<String> taskIds){
		
		// The repository queries take both the hash and the plain value of each key. Under FILE,
		// the top-level file path is hashed as well.
		String interKeyHash = StringHashing.getHashString(interKey);
		List<SkeletonDataPoint> leaf;		
		
		switch (groupBy) {
			case USER:
			default:
				leaf = dpRepo.getAllFromTaskIdsAndUserNameAndFilePath(taskIds, topLevelKey, interKeyHash, interKey);
				break;
			case DEVICE:
				leaf = dpRepo.getAllFromTaskIdsAndDeviceNameAndFilePath(taskIds, topLevelKey, interKeyHash, interKey);
				break;
			case NAMED_AREA:
				leaf = dpRepo.getAllFromTaskIdsAndAreaAndFilePath(taskIds, topLevelKey, interKeyHash, interKey);
				break;
			case PATTERN:
				leaf = dpRepo.getAllFromTaskIdsAndPatternNameAndFilePath(taskIds, topLevelKey, interKeyHash, interKey);
				break;
			case REPO_PATH:
				leaf = dpRepo.getAllFromTaskIdsAndRepoPathAndFilePath(taskIds, topLevelKey, interKeyHash, interKey);
				break;	
			case FILE:
				//Here the topLevelKey is the file path but interKey is the pattern name
				//both should be hashed though
				String topLevelKeyHash = StringHashing.getHashString(topLevelKey);
				leaf = dpRepo.getAllFromTaskIdsAndFilePathAndPatternName(taskIds, topLevelKeyHash, topLevelKey, interKeyHash, interKey);	
				break;		
		}

		leaf.sort((dp,dp2)->getInterKey(groupBy, dp).compareTo(getInterKey(groupBy, dp2)));

		return leaf;
	}
	
	/**
	 * Drops every cached key list whose task ids include taskId. The data point factory cache is
	 * not touched.
	 */
	void invalidateCaches(String taskId){
		interCache.clear(taskId);
		topCache.clear(taskId);
	}


	
}
