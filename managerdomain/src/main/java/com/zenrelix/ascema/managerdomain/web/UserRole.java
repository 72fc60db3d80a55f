/*
 * Pairs a user name with admin and auditor flags. The no-argument constructor leaves the name null
 * and both flags false.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * An entity to represent a user and their roles.
 */
public class UserRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private boolean isAdmin;
    private boolean isAuditor;

    public UserRole() {
    }

    public UserRole(String username, boolean isAdmin, boolean isAuditor) {
        this.username = username;
        this.isAdmin = isAdmin;
        this.isAuditor = isAuditor;
    }

    public String getUsername() {
        return username;
    }

    public boolean isIsAdmin() {
        return isAdmin;
    }

    public boolean isIsAuditor() {
        return isAuditor;
    }

    /**
     * Renders all three fields, for example UserRole{username=ops, isAdmin=true, isAuditor=false}.
     */
    @Override
    public String toString() {
        return "UserRole{" + "username=" + username + ", isAdmin=" + isAdmin + ", isAuditor=" + isAuditor + '}';
    }

}
