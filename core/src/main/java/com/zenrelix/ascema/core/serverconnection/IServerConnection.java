package com.zenrelix.ascema.core.serverconnection;

import java.util.concurrent.Future;

/**
 * The agent's connection to its manager: finding a manager, connecting, registering, and
 * keeping the connection alive.
 */
public interface IServerConnection extends IEndpointClientFac {

    /**
     * Connects and registers unless already done; the future gives true once registered, false
     * when stopped or failed.
     */
    Future<Boolean> waitReady();

    /**
     * Where the connection's progress is kept, e.g. for the text of getStateDisplayString.
     */
    ConnectionState getState();

    /**
     * Drops the current connection and tries only the given manager address next.
     */
    void changeServerManually(String server);

    /**
     * A manager was found on the network; it is tried when the agent is not connected.
     */
    void onServerFound(String server);

    /**
     * After this, a waitReady future still pending gives false.
     */
    void stop();
}
