package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users, groups and spaces of the Confluence site, kept between jobs and cleared when the site
 * changes.
 *
 * <p>The listing of groups and spaces is not yet done: the later Atlassian connector issue
 * completes it. Until then it throws NoAtlassianConnectionException, as when Confluence is out of
 * reach. The users already seen, and their e-mail addresses, are kept here.
 */
public class UserGroupSpaceCache {

    private static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private UserGroupSpaceCache() {
    }

    public static void clearCaches() {
        USERS.clear();
    }

    public static void addUserToCache(User user) {
        USERS.put(user.getAccountId(), user);
    }

    public static List<Group> getGroups(ConfluenceRestBase rest) throws NoAtlassianConnectionException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    public static List<Space> getSpaces(ConfluenceRestBase rest) throws NoAtlassianConnectionException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The user's e-mail address: from the connect app when there is one (cloud hides addresses),
     * else the one Confluence gave for the user, or for the same user seen earlier; empty when
     * none is known.
     */
    public static Optional<String> getEmailFromUser(ConfluenceRestBase rest, User user,
            Optional<AtlassianCloudEmailCache> cloudEmails) {
        if (cloudEmails.isPresent()) {
            Optional<String> email = cloudEmails.get().getUserEmailFromAccountId(user.getAccountId());
            if (email.isPresent()) {
                return email;
            }
        }
        if (!user.getEmail().isEmpty()) {
            return Optional.of(user.getEmail());
        }
        User known = USERS.get(user.getAccountId());
        if (known != null && !known.getEmail().isEmpty()) {
            return Optional.of(known.getEmail());
        }
        return Optional.empty();
    }
}
