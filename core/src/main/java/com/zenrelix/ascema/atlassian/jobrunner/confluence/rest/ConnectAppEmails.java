package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailFetcher;

import java.util.Optional;

/**
 * The e-mail addresses of Atlassian Cloud users, which the cloud API hides, as the connect app
 * installed on the site gives them. All of them are fetched at the first lookup; a user not among
 * them is asked for on their own.
 */
public class ConnectAppEmails {

    private final AtlassianCloudEmailFetcher fetcher;
    /**
     * Whether the fetch of all users was tried since the last clear; it is not tried again when it
     * failed, so an unreachable app costs one request per user rather than two.
     */
    private boolean triedAll = false;

    public ConnectAppEmails(AtlassianCloudEmailFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Forgets the addresses, so the next lookup fetches them all again.
     */
    public synchronized void clear() {
        // Both are reset under the same lock as lookups, so a lookup never sees the flag reset
        // while the old addresses are still stored.
        fetcher.clearStored();
        triedAll = false;
    }

    public synchronized Optional<String> getUserEmailFromAccountId(String accountId) {
        if (!triedAll) {
            // Set before the fetch, so a fetchAll that fails or throws is not retried until
            // clear().
            triedAll = true;
            fetcher.fetchAll();
        }
        Optional<String> stored = fetcher.getStoredEmailForAccountId(accountId);
        if (stored.isPresent()) {
            return stored;
        }
        // A user missing from the bulk result costs one request on every lookup. An answer of ""
        // means no address.
        String email = fetcher.fetchEmailForAccountId(accountId);
        return email.isEmpty() ? Optional.empty() : Optional.of(email);
    }
}
