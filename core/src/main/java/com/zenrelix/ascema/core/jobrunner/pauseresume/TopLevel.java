package com.zenrelix.ascema.core.jobrunner.pauseresume;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One part of a search, such as a product of a platform ("jira", "confluence") or the device's
 * own folders, and the roots searched in it.
 */
public class TopLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Saved with the part, and its lock guards rootFolders as well as the state's own fields.
     */
    private SearchState owner;
    private String name;
    private HashMap<String, SearchFolderState> rootFolders = new HashMap<>();

    /**
     * For deserialisers that build objects field by field.
     */
    private TopLevel() {
    }

    TopLevel(SearchState owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The state of the root with the key (a folder's path, a desk's key...): the one kept from
     * an earlier run, or a new one.
     */
    public SearchFolderState addOrGetRootFolder(String key) {
        // Locks the owning state rather than this part, so adding a root cannot interleave with
        // getProgress or a save.
        synchronized (owner) {
            return rootFolders.computeIfAbsent(key, k -> new SearchFolderState(owner, k));
        }
    }

    /**
     * Complete once it has roots and every one has been searched to its end.
     */
    public boolean isComplete() {
        synchronized (owner) {
            // No roots counts as not complete.
            return !rootFolders.isEmpty() && rootFolders.values().stream().allMatch(SearchFolderState::isComplete);
        }
    }

    /**
     * Takes no lock. Callers must hold the owner's lock, as getProgress does, and get a copy they
     * can iterate after it is released.
     */
    List<SearchFolderState> getRootFolders() {
        return new ArrayList<>(rootFolders.values());
    }
}
