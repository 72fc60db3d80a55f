package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

/**
 * Reads a repository's files and history for a search, through the Bitbucket API.
 *
 * <p>Not yet done: the later Atlassian connector issue, which brings the Bitbucket search, gives
 * it its members.
 */
public class RepoApiHelper {
}
