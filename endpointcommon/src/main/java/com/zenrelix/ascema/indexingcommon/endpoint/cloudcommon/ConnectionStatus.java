/*
 * An immutable result of one connection test. It holds the display name of the credentials used,
 * the host reached, the platform sub type, a success flag with the reason for failure, and whether
 * the test was of a database. The five-argument constructor always marks the result as a platform
 * test. The no-argument one gives a failed, non-database result with empty strings and
 * PlatformSubType.NONE.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;

import java.io.Serializable;

/**
 * Result of an agent's connection test to a platform or a database.
 */
public class ConnectionStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String credentialsDisplayName;
    private final String connectedHostName;
    private final PlatformSubType subType;
    private final String statusReason;      // why the connection failed; empty when it worked
    private final boolean status;           // true when connected
    /**
     * Database tests are answered to their own waiting requests, apart from platform tests.
     */
    private final boolean isDatabase;

    public ConnectionStatus() {
        // Empty strings rather than nulls, so toString on a default instance prints no "null"
        // text.
        this("", "", PlatformSubType.NONE, "", false, false);
    }

    public ConnectionStatus(String credentialsDisplayName, String connectedHostName, PlatformSubType subType,
            String statusReason, boolean status) {
        this(credentialsDisplayName, connectedHostName, subType, statusReason, status, false);
    }

    public ConnectionStatus(String credentialsDisplayName, String connectedHostName, PlatformSubType subType,
            String statusReason, boolean status, boolean isDatabase) {
        this.credentialsDisplayName = credentialsDisplayName;
        this.connectedHostName = connectedHostName;
        this.subType = subType;
        this.statusReason = statusReason;
        this.status = status;
        this.isDatabase = isDatabase;
    }

    public String getCredentialsDisplayName() {
        return credentialsDisplayName;
    }

    public String getConnectedHostName() {
        return connectedHostName;
    }

    public PlatformSubType getSubType() {
        return subType;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public boolean isStatus() {
        return status;
    }

    /**
     * The getter repeats "is" because the field itself is named isDatabase.
     */
    public boolean isIsDatabase() {
        return isDatabase;
    }

    @Override
    public String toString() {
        // Host, then sub type, then "connected" or "not connected: " with the reason. The reason
        // is printed only on failure, so an empty reason on success never shows.
        return connectedHostName + " " + subType + " " + (status ? "connected" : "not connected: " + statusReason);
    }
}
