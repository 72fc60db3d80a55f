package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.time.Instant;

/**
 * What a commit processor needs of a commit.
 *
 * @param author the author's display name
 * @param lastModifiedBy the author's e-mail address, or the display name when it is not known
 * @param textToSearch the message, to which the commit's comments are added
 * @param date null when the server gave none
 */
public record CommitInfo(String hash, String author, String lastModifiedBy, String message, String textToSearch,
        Instant date) {
}
