/*
 * Caches the sorted top-level keys for a grouping and task id list, narrowed by a filter string
 * that is also part of the cache key. On a miss, every distinct value for the grouping is read
 * from the repository, and an unlisted grouping gives no keys. Keys are kept when the filter is
 * null or empty, or when the lower-cased key contains the lower-cased filter, so "Ann" matches
 * "joanne". The list is sorted case-insensitively. A cache holds up to 30 lists.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TopKeyCache {
	private final KeyCache cache;
	
	public TopKeyCache() {
		cache = new KeyCache(30);
	}
	
	void clear(String taskId) {
		cache.clear(taskId);
	}
	
	List<String> getValues(IDataPointRepo dpRepo, GroupBy groupBy, List<String> taskIds, String keyFilterString) {
		KeyCache.Key k = new KeyCache.Key(groupBy, taskIds, keyFilterString);		
		return cache.get(k, ky->getAllTopKeys(dpRepo, groupBy, taskIds, keyFilterString));
	}
	
	private List<String> getAllTopKeys(IDataPointRepo dpRepo, GroupBy groupBy, List<String> taskIds,
						String keyFilterString){
		String filterLC = keyFilterString == null ? null : keyFilterString.toLowerCase();
		Set<String> keys;
		switch (groupBy) {
		case USER:
			keys = dpRepo.getAllUserNames(taskIds);
			break;
		case DEVICE:
			keys = dpRepo.getAllDeviceNames(taskIds);
			break;
		case NAMED_AREA:
			keys = dpRepo.getAllNamedAreas(taskIds);
			break;
		case PATTERN:
			keys = dpRepo.getAllPatternNames(taskIds);
			break;
		case REPO_PATH:
			keys = dpRepo.getAllRepoPaths(taskIds);
			break;	
		case FILE:
			keys = dpRepo.getAllFilePaths(taskIds);
			break;
		default:
			keys = new HashSet<>();
		} 
		List<String> allKeys = keys.stream().filter(key -> keyFilterString == null 
				|| keyFilterString.isEmpty() || key.toLowerCase().contains(filterLC))
				.collect(Collectors.toList());
		Collections.sort(allKeys, String.CASE_INSENSITIVE_ORDER);
		return allKeys;
	}
	
}
