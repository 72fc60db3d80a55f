package com.zenrelix.ascema.atlassian.jobrunner.rest;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;

/**
 * Connection managers for the HTTP clients that talk to Atlassian servers and to the connect app.
 * Each call gives a new manager, since a client closes its manager when it is closed.
 */
public class ConnectionManagers {

    /**
     * Seconds to wait for a connection, and for an answer, before giving up.
     */
    static final int CONNECT_TIMEOUT_S = 20;
    /**
     * The connect timeout bounds opening a connection, and the socket timeout bounds each wait for
     * data on an open one.
     */
    static final int SOCKET_TIMEOUT_S = 60;

    private ConnectionManagers() {
    }

    /**
     * For a login check and the REST requests of one client.
     */
    public static HttpClientConnectionManager getLoginManager() {
        // Up to five parallel requests to one host per client.
        return build(5);
    }

    /**
     * For the requests to the connect app that gives the users' e-mail addresses.
     */
    public static HttpClientConnectionManager getConnectAppManager() {
        // Only two parallel requests per host to the connect app.
        return build(2);
    }

    /**
     * The two managers differ only in the per-route cap; the pool's total cap is the builder's
     * default, and both timeouts apply to every connection.
     */
    private static HttpClientConnectionManager build(int maxPerRoute) {
        return PoolingHttpClientConnectionManagerBuilder.create()
                .setMaxConnPerRoute(maxPerRoute)
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                        .setSocketTimeout(SOCKET_TIMEOUT_S, TimeUnit.SECONDS)
                        .build())
                .build();
    }
}
