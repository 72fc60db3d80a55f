package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IProjectKey;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;

import java.util.Optional;
import java.util.Set;

/**
 * The projects of a Jira site and who may see them.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it (and the caching of what it
 * fetches). Until then it reaches Jira through {@link JiraRest}, which has no connection, so each
 * lookup throws NoAtlassianConnectionException as when Jira is out of reach.
 */
public class JiraUserGroupSpaceCache {

    private JiraUserGroupSpaceCache() {
    }

    /**
     * Forgets what was fetched, e.g. when the Jira host changes. Nothing is kept yet.
     */
    public static void clearCaches() {
    }

    public static Set<JiraProject> getAllProjects(JiraRest rest) throws NoAtlassianConnectionException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The users and groups that may browse the project.
     */
    public static Set<FilePermission> getPermissionsForProject(IProjectKey project,
            Optional<AtlassianCloudEmailCache> cloudEmails, JiraRest rest)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
