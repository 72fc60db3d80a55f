/*
 * Keeps the live search state of each running task in memory, keyed by the job's task instance id,
 * and backs it with a PauseResumeFileStore so that unfinished searches can be reloaded. getState
 * looks in memory first, then on disk, and otherwise creates a fresh state. save and saveAll write
 * incomplete states to disk and discard completed ones. One shared instance is reached through
 * getInstance, and every method locks on it.
 */
package com.zenrelix.ascema.agent.jobrunner.pauseresume;

import com.zenrelix.ascema.core.jobrunner.pauseresume.ISearchStateManager;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchState;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SearchStateManager implements ISearchStateManager {
    private final Map<String, SearchState> states;
    private final PauseResumeFileStore store = new PauseResumeFileStore();
    
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees that this happens only once.
     */
    private static class SingletonHolder {
        public static SearchStateManager INSTANCE = new SearchStateManager();
    }
    
    public static SearchStateManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    private SearchStateManager() {
        states = new HashMap<>();
    }
    
    public synchronized SearchState getState(IEndpointClientFac serverCon, Job job) {
        String taskInstanceId = job.getTaskInstanceId();
        if(states.containsKey(taskInstanceId)) {
            return states.get(taskInstanceId);
        }
        
        Optional<SearchState> retOpt = store.get(taskInstanceId);
        if(retOpt.isPresent()) {
            SearchState ret = retOpt.get();
            // A state read from disk has this manager and the current connection attached before
            // it is cached and returned.
            ret.setServerCon(this, serverCon);
            states.put(taskInstanceId, ret);
            return ret;
        }
        
        SearchState ret = new SearchState(this, serverCon, job);
        states.put(taskInstanceId, ret);
        return ret;
    }
    
    /**
     * Does the same as done: the state leaves memory and its file is deleted.
     */
    public synchronized void removeCanceled(String taskId) {
        states.remove(taskId);
        store.empty(taskId);
    }
    
    public synchronized void done(String taskId) {
        states.remove(taskId);
        store.empty(taskId);
    }
        
    public synchronized void saveAll() {
        // persist incomplete states to disk; completed ones are dropped
        Set<String> tasks = new HashSet<>(states.keySet());
        // The keys were copied because save can remove completed entries from the map while this
        // loop is running.
        for(String s : tasks) {
            save(s);
        }
    }
    
    public synchronized void save(String taskId) {
        // Ids with no in-memory state are ignored, so nothing is written or deleted for them.
        if(states.containsKey(taskId)) {
            SearchState state = states.get(taskId);
            if(state.isComplete()) {
                store.empty(taskId);
                states.remove(taskId);
            } else {
                store.set(taskId, state);
            }
        }
    }
    
    public synchronized void deleteAllSavedForTesting() {
        // Only files for ids currently held in memory are deleted; files for other ids stay on
        // disk.
        for(String s : states.keySet()) {
            store.empty(s);
        }
        states.clear();
    }
}
