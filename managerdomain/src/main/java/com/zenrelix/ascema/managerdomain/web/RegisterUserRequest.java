/*
 * Carries the fields for registering a user account: a user name, a password, a hint and two role
 * flags. All of them are fixed at construction and read only through getters. The no-argument
 * constructor gives empty strings and sets both flags to false.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class RegisterUserRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String user;
    private final String pass;
    private final String hint;
    private final boolean isAdmin;
    private final boolean isAuditor;
    
    /**
     * The parameter names differ in case from the fields: isadmin feeds isAdmin and isauditor
     * feeds isAuditor.
     */
    public RegisterUserRequest(String user, String pass, String hint, boolean isadmin, boolean isauditor) {
        this.user = user;
        this.pass = pass;
        this.hint = hint;
        this.isAdmin = isadmin;
        this.isAuditor = isauditor;
    }
    
    public RegisterUserRequest() {
        this.user = "";
        this.pass = "";
        this.hint = "";
        this.isAdmin = false;
        this.isAuditor = false;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getHint() {
        return hint;
    }

    public boolean isIsAdmin() {
        return isAdmin;
    }

    public boolean isIsAuditor() {
        return isAuditor;
    }
}
