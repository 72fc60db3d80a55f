package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.AllJiraUserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IProjectKey;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The projects of a Jira site and who may see them. Who may see a project is kept, by project
 * key, until the caches are cleared; the projects are asked for each time.
 */
public class JiraUserGroupSpaceCache {

    private static final Logger LOG = Logger.getLogger(JiraUserGroupSpaceCache.class.getName());

    /**
     * Keyed by project key alone; concurrent because project iterators ask for permissions at the
     * same time.
     */
    private static final Map<String, Set<FilePermission>> PROJECT_PERMISSIONS = new ConcurrentHashMap<>();

    private JiraUserGroupSpaceCache() {
    }

    /**
     * Forgets what was fetched, e.g. when the Jira host changes.
     */
    public static void clearCaches() {
        PROJECT_PERMISSIONS.clear();
    }

    /**
     * The site's projects, named for the client's host; none after a server error.
     */
    public static Set<JiraProject> getAllProjects(JiraRest rest) throws NoAtlassianConnectionException {
        Set<JiraProject> ret = new HashSet<>();
        try {
            JSONArray arr = rest.getAllProjects();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                ret.add(new JiraProject(p.optString("id"), p.optString("key"), p.optString("name"), rest.getHost()));
            }
        } catch (FiveHundredException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return ret;
    }

    /**
     * The users who may browse the project (app accounts left out), with their e-mail address
     * from the connect app when cloud hides it.
     */
    public static Set<FilePermission> getPermissionsForProject(IProjectKey project,
            Optional<AtlassianCloudEmailCache> cloudEmails, JiraRest rest)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Two threads missing the same key both fetch, and the later set is kept.
        Set<FilePermission> known = PROJECT_PERMISSIONS.get(project.getKey());
        if (known != null) {
            return known;
        }
        Set<FilePermission> ret = new HashSet<>();
        // A project whose user list cannot be read yields an empty set, which stays cached until
        // clearCaches.
        for (JiraUser u : new AllJiraUserCollection(rest.getUsersWhoCanBrowse(project.getKey())).getUsers()) {
            String email = u.getEmailOrUserName();
            if (cloudEmails.isPresent()) {
                // Falls back to Jira's own e-mail or user name when the connect app has no address
                // for the account.
                email = cloudEmails.get().getUserEmailFromAccountId(u.getAccountId()).orElse(email);
            }
            ret.add(FilePermission.newUser(email, u.getDisplayName(), u.getAccountId()));
        }
        PROJECT_PERMISSIONS.put(project.getKey(), ret);
        return ret;
    }
}
