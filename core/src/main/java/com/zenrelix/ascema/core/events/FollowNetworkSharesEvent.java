package com.zenrelix.ascema.core.events;

/**
 * The manager sets whether searches on this device follow network shares.
 */
public class FollowNetworkSharesEvent {

    private final boolean follow;

    /**
     * False turns off following network shares for this device's searches.
     */
    public FollowNetworkSharesEvent(boolean follow) {
        this.follow = follow;
    }

    public boolean isFollow() {
        return follow;
    }
}
