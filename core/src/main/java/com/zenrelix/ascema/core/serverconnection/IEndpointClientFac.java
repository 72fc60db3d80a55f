package com.zenrelix.ascema.core.serverconnection;

import java.util.Optional;

/**
 * Hands out the client that talks to the manager, when the agent is connected.
 */
public interface IEndpointClientFac {

    /**
     * The client, or empty when the agent is not connected and registered; does not wait.
     */
    Optional<IEndpointClient> getClient();

    /**
     * Like getClient, but first waits for the agent to connect and register when it is not;
     * still empty when that fails.
     */
    Optional<IEndpointClient> getClientOrWait();
}
