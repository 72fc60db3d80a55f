package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

/**
 * A repository could not be read (cloned, fetched or walked) for a search.
 */
public class RepoException extends Exception {

    /**
     * Fixed, so serialized instances keep the same version id across builds.
     */
    private static final long serialVersionUID = 42L;

    public RepoException(String message) {
        super(message);
    }
}
