/*
 * Caches the sorted intermediate keys under one top-level key: file paths for every grouping
 * except FILE, and pattern names under FILE. On a miss, the repository is queried by grouping,
 * with the PATTERN and FILE queries also given the key's hash. The result is sorted
 * case-insensitively before it is cached. Entries are keyed by grouping, task id list and
 * top-level key.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managercore.hashing.StringHashing;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;

import java.util.Collections;
import java.util.List;

public class InterKeyCache {
	KeyCache cache;
	
	public InterKeyCache() {
		// Holds at most 30 key lists, each expiring ten minutes after it is written.
		cache = new KeyCache(30);
	}
	
	void clear(String taskId) {
		cache.clear(taskId);
	}
	
	List<String> getValues(IDataPointRepo dpRepo, GroupBy gb, List<String> taskIds, String key){
		KeyCache.Key k = new KeyCache.Key(gb, taskIds, key);
		// The loader runs only when no entry exists for this grouping, task id list and key.
		return cache.get(k, ky->getAllInterKeys(dpRepo, gb, taskIds, key));
	}
	
	private List<String> getAllInterKeys(IDataPointRepo dpRepo, GroupBy gb, List<String> taskIds, String key) {
		String keyHash = StringHashing.getHashString(key);
		List<String> allInters;		

		switch (gb) {
		case USER:
		default:
			allInters = dpRepo.getAllFilePathsFromTaskIdsAndUserName(taskIds, key);
			break;
		case DEVICE:
			allInters = dpRepo.getAllFilePathsFromTaskIdsAndDeviceName(taskIds, key);
			break;
		case NAMED_AREA:
			allInters = dpRepo.getAllFilePathsFromTaskIdsAndArea(taskIds, key);
			break;
		case PATTERN:
			allInters = dpRepo.getAllFilePathsFromTaskIdsAndPatternName(taskIds, keyHash, key);
			break;
		case REPO_PATH:
			allInters = dpRepo.getAllFilePathsFromTaskIdsAndRepoPath(taskIds, key);
			break;	
		case FILE:
			allInters = dpRepo.getAllPatternNamesFromTaskIdsAndFilePath(taskIds, keyHash, key);			
		}
		
		Collections.sort(allInters, String.CASE_INSENSITIVE_ORDER);
		
		return allInters;
	}
}
