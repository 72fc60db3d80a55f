package com.zenrelix.ascema.managerdomain.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

/**
 * Searches the files of a retrieval repository (or of a sub repository made from one) and links
 * the matching ones into a new sub repository.
 */
public class SubSearchCommand extends EndpointSearchCommand {

    private static final long serialVersionUID = 1L;

    /**
     * The folder of the new sub repository.
     */
    private final String dataFolder;

    public SubSearchCommand(EndpointSearchConfiguration config, SearchFilterCommon searchCommon, String dataFolder) {
        // The command type is always SEARCH_OVER_REPO. dataFolder is kept as given, with no check
        // for null or empty.
        super(CommandType.SEARCH_OVER_REPO, config, searchCommon);
        this.dataFolder = dataFolder;
    }

    public String getDataFolder() {
        return dataFolder;
    }
}
