package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Bitbucket repositories.
 */
public class GetBitbucketReposEvent {
}
