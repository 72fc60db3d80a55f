package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

/**
 * The manager tells where its web UI is.
 */
public class ServerUIEvent {

    private final ServerUIDetails details;

    /**
     * The details are kept as given, and null is not checked.
     */
    public ServerUIEvent(ServerUIDetails details) {
        this.details = details;
    }

    public ServerUIDetails getDetails() {
        return details;
    }
}
