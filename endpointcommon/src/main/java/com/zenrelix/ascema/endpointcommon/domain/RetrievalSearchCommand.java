package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

/**
 * A search whose matching files the agents copy into the manager's data folder.
 */
public class RetrievalSearchCommand extends SearchCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Root folder on the manager under which each run's repository is made.
     */
    private final String dataFolder;

    public RetrievalSearchCommand(String dataFolder, UnifiedSearchConfiguration config) {
        // The RETRIEVAL type tells it apart from a plain search, while agents still run it through
        // the search runner.
        super(CommandType.RETRIEVAL, config);
        this.dataFolder = dataFolder;
    }

    public String getDataFolder() {
        return dataFolder;
    }
}
