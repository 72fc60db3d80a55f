package com.zenrelix.ascema.managerdomain.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes a sub repository from files picked out of a retrieval repository (or of a sub repository
 * made from one).
 */
public class CreateSubRepoCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    /**
     * The folder of the new sub repository.
     */
    private final String dataFolder;
    /**
     * Repository paths of the picked files; not used when selectAll is set, and then the request
     * may carry none.
     */
    private final Set<String> paths;
    private final boolean selectAll;

    public CreateSubRepoCommand(String dataFolder, String[] paths, boolean selectAll) {
        super(CommandType.CREATE_REPO_FROM_SELECTED);
        this.dataFolder = dataFolder;
        // A null array gives an empty set. Duplicates are dropped and first-seen order is kept, so
        // [a, b, a] becomes [a, b].
        this.paths = paths == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(paths));
        this.selectAll = selectAll;
    }

    public String getDataFolder() {
        return dataFolder;
    }

    /**
     * Returns the set itself, so changes made by callers change this command.
     */
    public Set<String> getPaths() {
        return paths;
    }

    public boolean isSelectAll() {
        return selectAll;
    }
}
