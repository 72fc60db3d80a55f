package com.zenrelix.ascema.indexingcommon.endpoint.o365;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Who an alert is emailed to when an agent sends it through the O365 or Gmail account it
 * searches: the users alerted, the sender and an address copied on every email.
 */
public class CloudEmailAlertConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so getUsers returns null only after setUsers(null).
     */
    private List<CloudUser> users = new ArrayList<>();
    /**
     * The O365 mailbox the email is sent from; Gmail sends as the account itself.
     */
    private String fromEmail;
    /**
     * Empty or null for no copy.
     */
    private String ccEmail;

    public CloudEmailAlertConfig() {
    }

    public List<CloudUser> getUsers() {
        return users;
    }

    public void setUsers(List<CloudUser> users) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.users = users;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getCcEmail() {
        return ccEmail;
    }

    public void setCcEmail(String ccEmail) {
        this.ccEmail = ccEmail;
    }
}
