package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Whether the agent searches network shares too. The user is the one who changed the setting on
 * the manager.
 */
public class SetFollowNetworkSharesServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String user;
    private boolean follow;

    /**
     * Needed for JSON reading.
     */
    private SetFollowNetworkSharesServerMessage() {
    }

    /**
     * Both values are kept as given, and a null user is not rejected.
     */
    public SetFollowNetworkSharesServerMessage(String user, boolean follow) {
        super(NotificationType.FOLLOW_NETWORK_SHARES);
        this.user = user;
        this.follow = follow;
    }

    public String getUser() {
        return user;
    }

    public boolean isFollow() {
        return follow;
    }
}
