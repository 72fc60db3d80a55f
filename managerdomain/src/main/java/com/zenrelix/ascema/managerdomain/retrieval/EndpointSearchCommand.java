package com.zenrelix.ascema.managerdomain.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.util.Optional;

/**
 * A search over files by endpoint search settings and a common filter, run by the manager itself
 * over files it already holds.
 */
public abstract class EndpointSearchCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    private final EndpointSearchConfiguration config;
    private final SearchFilterCommon searchCommon;

    protected EndpointSearchCommand(CommandType type, EndpointSearchConfiguration config,
            SearchFilterCommon searchCommon) {
        // Neither config nor searchCommon is checked. Subclasses pass their own command type, and
        // the values are stored as given.
        super(type);
        this.config = config;
        this.searchCommon = searchCommon;
    }

    public EndpointSearchConfiguration getConfig() {
        return config;
    }

    public SearchFilterCommon getSearchCommon() {
        return searchCommon;
    }

    @Override
    public Optional<SearchFilterCommon> getCommonFilter() {
        // Empty when no common filter was given, while getSearchCommon returns the null itself.
        return Optional.ofNullable(searchCommon);
    }
}
