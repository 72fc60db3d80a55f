package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * One principal that can reach a file: a user with an e-mail (or user name), display name and
 * account id on the file's platform. Results show the permissions as their toString values.
 */
public class FilePermission implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String email;
    private final String displayName;
    private final String accountId;

    private FilePermission(String email, String displayName, String accountId) {
        this.email = email;
        this.displayName = displayName;
        this.accountId = accountId;
    }

    /**
     * This is the only way to build a permission, because the constructor is private.
     */
    public static FilePermission newUser(String email, String displayName, String accountId) {
        return new FilePermission(email, displayName, accountId);
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilePermission)) {
            return false;
        }
        FilePermission other = (FilePermission) o;
        // Compares all three fields, so two users who differ only in account id are different
        // permissions.
        return Objects.equals(email, other.email) && Objects.equals(displayName, other.displayName)
                && Objects.equals(accountId, other.accountId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal permissions land in the same
        // bucket of a set.
        return Objects.hash(email, displayName, accountId);
    }

    @Override
    public String toString() {
        // Shows the e-mail alone when the display name adds nothing. Display name "Team" with
        // e-mail "team" gives "team", not "Team <team>". A null e-mail prints "null".
        if (displayName == null || displayName.isEmpty() || displayName.equals(email)) {
            return email;
        }
        return displayName + " <" + email + ">";
    }
}
