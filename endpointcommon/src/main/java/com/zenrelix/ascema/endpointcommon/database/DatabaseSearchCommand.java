package com.zenrelix.ascema.endpointcommon.database;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.util.Optional;

/**
 * Runs a saved query against a database through an agent and searches the rows it returns. It is
 * not routed by configuration: any agent may run it.
 */
public class DatabaseSearchCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    private final DatabaseSearchConfiguration config;

    /**
     * config must not be null, because getCommonFilter reads from it.
     */
    public DatabaseSearchCommand(DatabaseSearchConfiguration config) {
        super(CommandType.DATABASE_SEARCH);
        this.config = config;
    }

    public DatabaseSearchConfiguration getConfig() {
        return config;
    }

    @Override
    public Optional<SearchFilterCommon> getCommonFilter() {
        // A configuration without a common filter gives an empty Optional, not null.
        return Optional.ofNullable(config.getCommonFilter());
    }
}
