package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;

import java.util.Optional;

/**
 * The REST client for Confluence: {@link ConfluenceV2Rest} for cloud, {@link ConfluenceRestOnPremise}
 * for a server of one's own.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then its login fails
 * with {@link NoAtlassianConnectionException#NOT_YET_DONE}, so the factory hands out no Confluence
 * client, and each request throws NoAtlassianConnectionException, which every caller handles as
 * Confluence being out of reach.
 */
public abstract class ConfluenceRestBase extends RestBase {

    protected ConfluenceRestBase(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    /**
     * @return false, with the reason in {@link #getLastMessage}
     */
    public boolean login() {
        return false;
    }

    public String getLastMessage() {
        return NoAtlassianConnectionException.NOT_YET_DONE;
    }

    /**
     * The page at a path of the form "space key/page title/child title...".
     */
    public Optional<BaseContent> getPageFromPath(String path)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The first page of the group's members.
     */
    public Optional<UserCollection> getUsersInGroup(Group group)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The page after this one; empty after the last.
     */
    public Optional<UserCollection> getMore(UserCollection from)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
