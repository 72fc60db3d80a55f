package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The users, groups and spaces of the Confluence site, kept between jobs and cleared when the site
 * changes.
 *
 * <p>Groups and spaces are asked for each time (the manager asks every few hours); the users
 * already seen, and their e-mail addresses, are kept here.
 */
public class UserGroupSpaceCache {

    private static final Logger LOG = Logger.getLogger(UserGroupSpaceCache.class.getName());

    /**
     * Keyed by account id and shared by every thread and job, hence the concurrent map. It is
     * emptied only by clearCaches.
     */
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private UserGroupSpaceCache() {
    }

    public static void clearCaches() {
        USERS.clear();
    }

    public static void addUserToCache(User user) {
        // A user with the same account id replaces the one kept. A null account id would throw, as
        // ConcurrentHashMap takes no null keys.
        USERS.put(user.getAccountId(), user);
    }

    /**
     * The site's groups; those found before a server error when one cuts the listing short.
     */
    public static List<Group> getGroups(ConfluenceRestBase rest) throws NoAtlassianConnectionException {
        try {
            return rest.getAllGroups();
        } catch (FiveHundredException ex) {
            // A server error gives an empty list instead of an exception, so callers carry on as
            // if the site had no groups. Connection errors still propagate.
            LOG.log(Level.WARNING, ex.getMessage());
            return new ArrayList<>();
        }
    }

    public static List<Space> getSpaces(ConfluenceRestBase rest) throws NoAtlassianConnectionException {
        try {
            return rest.getAllSpaces();
        } catch (FiveHundredException ex) {
            // As for groups: a server error gives no spaces, while a lost connection propagates.
            LOG.log(Level.WARNING, ex.getMessage());
            return new ArrayList<>();
        }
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
        // The connect app's address comes first, then the one Confluence gave, then the kept
        // user's. An address of "" counts as missing at each step.
        if (!user.getEmail().isEmpty()) {
            return Optional.of(user.getEmail());
        }
        // Users are matched by account id. A kept user whose address is also "" falls through to
        // empty.
        User known = USERS.get(user.getAccountId());
        if (known != null && !known.getEmail().isEmpty()) {
            return Optional.of(known.getEmail());
        }
        return Optional.empty();
    }
}
