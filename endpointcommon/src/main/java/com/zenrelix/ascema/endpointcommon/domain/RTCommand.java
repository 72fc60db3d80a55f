/*
 * Carries an optional real-time search configuration under the PROTECT command type. It exposes
 * that configuration through the command's common-filter and routable-config hooks, and both hooks
 * return empty when the configuration is null.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.util.Optional;

/**
 * Starts real-time protection on the agents.
 */
public class RTCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Null only in the command of the built-in real-time template, which is never run itself.
     */
    private final RTSearchConfiguration config;

    public RTCommand() {
        // Leaves the configuration null, as the built-in template command has it.
        this(null);
    }

    public RTCommand(RTSearchConfiguration config) {
        super(CommandType.PROTECT);
        this.config = config;
    }

    public RTSearchConfiguration getConfig() {
        return config;
    }

    @Override
    public Optional<SearchFilterCommon> getCommonFilter() {
        // This check is needed because calling config.getCommon() on a null configuration would
        // throw.
        if (config == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(config.getCommon());
    }

    @Override
    public Optional<IRouteableSearchConfig> getRoutableConfig() {
        // Empty for the template command, otherwise the configuration itself.
        return Optional.ofNullable(config);
    }
}
