package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

/**
 * Where a repository's Bitbucket is: cloud or on-prem, the server's host (on-prem only, "" for
 * cloud), and the prefix of the links to its files and commits.
 */
public record BitbucketEnv(boolean isOnPrem, String host, String serverUrlPrefix) {
}
