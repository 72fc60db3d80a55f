package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

/**
 * Searches the changes of a repository's commits.
 *
 * <p>The processing is not yet done: the later Atlassian connector issue completes it. What is
 * here are the links of an item found in a commit.
 */
public class CommitProcessor {

    /**
     * The links of an item found in a repository.
     *
     * @param apiUrl the item's address in the REST API, which a confirm fetches it from
     * @param objectPath the item's path as results show it
     * @param uiUrl the item's page in Bitbucket's web pages
     */
    public record BitbucketLinks(String apiUrl, String objectPath, String uiUrl) {
    }
}
