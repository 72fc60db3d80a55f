package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Jira user as the REST API gives it (cloud: accountId, accountType; on-prem: name, key).
 * Missing fields read as "".
 */
public class JiraUser implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String accountId;
    private final String accountType;
    private final String displayName;
    private final String emailAddress;
    private final String name;

    public JiraUser(JSONObject obj) {
        // On-prem users have no accountId; their key stands in for it.
        accountId = obj.optString("accountId", obj.optString("key"));
        accountType = obj.optString("accountType");
        displayName = obj.optString("displayName");
        emailAddress = obj.optString("emailAddress");
        name = obj.optString("name");
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * "atlassian", "app" or "customer" on cloud; "" on-prem.
     */
    public String getAccountType() {
        return accountType;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The e-mail address, or where the server hides it, the user name, or else the display name.
     */
    public String getEmailOrUserName() {
        // An empty address counts as missing, which matches the "" that optString gives for an
        // absent field.
        if (!emailAddress.isEmpty()) {
            return emailAddress;
        }
        // For example, email "" and name "jdoe" give "jdoe"; with both empty the display name is
        // returned, which may itself be "".
        return name.isEmpty() ? displayName : name;
    }
}
