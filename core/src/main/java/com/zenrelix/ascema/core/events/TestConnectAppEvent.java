package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;

/**
 * The manager asks to test an Atlassian Connect app configuration.
 */
public class TestConnectAppEvent {

    private final ConnectAppConfiguration config;

    /**
     * The configuration is passed to handlers as given, with no check here.
     */
    public TestConnectAppEvent(ConnectAppConfiguration config) {
        this.config = config;
    }

    public ConnectAppConfiguration getConfig() {
        return config;
    }
}
