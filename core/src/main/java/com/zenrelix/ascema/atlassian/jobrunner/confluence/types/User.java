package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A Confluence user as the REST API gives it. Users are the same when their account ids are, as
 * the user lists of several groups are merged into one set.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String accountId;
    private final String accountType;
    private final String displayName;
    private final String email;
    private final String type;

    /**
     * Missing fields read as "", except the account type, which is null when absent (users
     * without one are skipped).
     */
    public User(JSONObject obj) {
        // Falls back to "userKey" when there is no "accountId", and to "" when both are missing,
        // so the account id is never null.
        accountId = obj.optString("accountId", obj.optString("userKey"));
        // Uses has(), so null marks an absent field apart from an empty one.
        accountType = obj.has("accountType") ? obj.optString("accountType") : null;
        // Falls back to "publicName" when there is no "displayName".
        displayName = obj.optString("displayName", obj.optString("publicName"));
        email = obj.optString("email");
        type = obj.optString("type");
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * "atlassian", "app" or "customer"; null when the server gave none.
     */
    public String getAccountType() {
        return accountType;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The e-mail address, "" when the user's privacy settings hide it.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Content changed by someone not logged in has an anonymous user ("type": "anonymous").
     */
    public boolean isAnonymousUser() {
        return "anonymous".equals(type);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the account id alone, so users with different names but the same id
        // merge. Two users with "" ids are equal.
        return obj instanceof User other && accountId.equals(other.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(accountId);
    }
}
