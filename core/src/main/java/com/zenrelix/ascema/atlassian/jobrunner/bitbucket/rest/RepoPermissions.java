package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import java.util.Set;

/**
 * Who may see a repository, and the e-mail addresses of its administrators, to whom its results
 * are reported.
 */
public class RepoPermissions {

    private final Set<String> adminEmails;

    public RepoPermissions(Set<String> adminEmails) {
        this.adminEmails = adminEmails;
    }

    /**
     * The administrators' addresses, comma separated; "" when none is known.
     */
    public String getAdminEmails() {
        // Joined without spaces. An empty set gives "", and a null set throws.
        return String.join(",", adminEmails);
    }
}
