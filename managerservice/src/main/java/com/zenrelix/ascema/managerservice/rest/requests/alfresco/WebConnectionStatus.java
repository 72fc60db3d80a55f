/*
 * Reports whether a connection works, with its reason, display name, host and platform subtype,
 * keeping the subtype as an enum ordinal int. The static factory copies every value from a
 * ConnectionStatus. The public constructor serves cases with no host and fills in an empty host
 * name and the NONE subtype.
 */
package com.zenrelix.ascema.managerservice.rest.requests.alfresco;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.io.Serializable;

public class WebConnectionStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean connected;
    private final String reason;
    /**
     * Ordinal of a PlatformSubType, so its meaning depends on the order in which that enum
     * declares its constants.
     */
    private final int subType;
    private final String connectedHostName;
    private final String displayName;

    public static WebConnectionStatus fromConnectionStatus(ConnectionStatus s)
    {
        return new WebConnectionStatus(
                s.getCredentialsDisplayName(),
                s.isStatus(),
                s.getStatusReason(),
                s.getSubType().ordinal(),
                s.getConnectedHostName());
    }

    /**
     * Private, so outside callers can supply every field only through fromConnectionStatus.
     */
    private WebConnectionStatus(String display, boolean connected, String reason, int subType, String connectedHostName)
    {
        this.connected = connected;
        this.reason = reason;
        this.subType = subType;
        this.connectedHostName = connectedHostName;
        this.displayName = display;
    }

    public WebConnectionStatus(String display, boolean ok, String reason)
    {
        this.displayName = display;
        this.connected = ok;
        this.reason = reason;
        // Empty rather than null, so readers of getConnectedHostName need no null check on this
        // path.
        this.connectedHostName = "";
        this.subType = PlatformSubType.NONE.ordinal();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getReason() {
        return reason;
    }

    public int getSubType() {
        return subType;
    }

    public String getConnectedHostName() {
        return connectedHostName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
