package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.util.Optional;

/**
 * Runs a unified search (endpoint, file server and cloud platforms) on the agents. Retrieval and
 * knowledge base commands extend it, so agent search runners read any of them as a SearchCommand.
 */
public class SearchCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    private final UnifiedSearchConfiguration config;

    public SearchCommand(UnifiedSearchConfiguration config) {
        this(CommandType.UNIFIED_SEARCH, config);
    }

    /**
     * Lets subclasses set their own command type while sharing the search config.
     */
    protected SearchCommand(CommandType type, UnifiedSearchConfiguration config) {
        super(type);
        this.config = config;
    }

    public UnifiedSearchConfiguration getConfig() {
        return config;
    }

    @Override
    public Optional<SearchFilterCommon> getCommonFilter() {
        // The config must be set, but it may have no common filter.
        return Optional.ofNullable(config.getCommonFilter());
    }

    @Override
    public Optional<IRouteableSearchConfig> getRoutableConfig() {
        // Unlike RTCommand, the config is required here: Optional.of throws NullPointerException
        // when it is null.
        return Optional.of(config);
    }
}
