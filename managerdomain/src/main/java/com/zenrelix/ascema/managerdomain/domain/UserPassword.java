package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A manager user with its encoded password, roles and notifications.
 * <br>
 * The id is the lower-cased user name, so lookups are case-insensitive, while displayname keeps
 * the name as it was given. Remote users log in elsewhere and have no local password.
 */
@Entity
public class UserPassword implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String username;
    private String displayname;
    private String encpass;
    private String hint;
    private boolean isAdmin;
    private boolean isAuditor;
    private boolean isRemote;

    /**
     * Removing a notification from the list deletes it when the user is saved.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<Notification> notifications = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor. Because it is protected, code outside this package and
     * its subclasses must build users through the two factory methods.
     */
    protected UserPassword() {
    }

    private UserPassword(String user, String encpass, String hint, boolean admin, boolean auditor,
            boolean remote) {
        // A null user name throws here. Lower-casing uses the default locale, so "Admin" and
        // "ADMIN" both get the id admin and clash as the same user.
        this.username = user.toLowerCase();
        this.displayname = user;
        this.encpass = encpass;
        this.hint = hint;
        this.isAdmin = admin;
        this.isAuditor = auditor;
        this.isRemote = remote;
    }

    /**
     * @param enc the password already encoded
     */
    public static UserPassword createLocalUser(String user, String enc, String hint, boolean admin,
            boolean auditor) {
        return new UserPassword(user, enc, hint, admin, auditor, false);
    }

    /**
     * A remote user has an empty password and hint.
     */
    public static UserPassword createRemoteUser(String user, boolean admin, boolean auditor) {
        return new UserPassword(user, "", "", admin, auditor, true);
    }

    public String getDisplayName() {
        return displayname;
    }

    public String getEncpass() {
        return encpass;
    }

    public void setEncpass(String encpass) {
        this.encpass = encpass;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Named isIsAdmin so bean tools read the property as isAdmin, matching the field.
     */
    public boolean isIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isIsAuditor() {
        return isAuditor;
    }

    public void setIsAuditor(boolean isAuditor) {
        this.isAuditor = isAuditor;
    }

    public boolean isRemoteUser() {
        return isRemote;
    }

    /**
     * Returns the live list, so changes to it are saved with the user.
     */
    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public void addNotifications(Notification n) {
        notifications.add(n);
    }

    /**
     * @return true if a notification with that id was removed
     */
    public boolean removeNotification(Long id) {
        // With an empty list nothing is compared, but otherwise a null id throws. A notification
        // whose own id is null never matches.
        return notifications.removeIf(n -> id.equals(n.getId()));
    }

    public void removeAllNotifications() {
        // Every notification is removed, and each is deleted when the user is saved.
        notifications.clear();
    }
}
