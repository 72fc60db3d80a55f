/*
 * Carries a new password and its hint for the system administrator account, both fixed at
 * construction. The no-argument constructor gives empty strings.
 */
package com.zenrelix.ascema.managerdomain.web;

public class SetSysAdminPassword {

    private static final long serialVersionUID = 1L;

    private final String pass;
    private final String hint;

    public SetSysAdminPassword(String pass, String hint) {
        this.pass = pass;
        this.hint = hint;
    }

    public SetSysAdminPassword() {
        this.pass = "";
        this.hint = "";
    }

    public String getPass() {
        return pass;
    }

    public String getHint() {
        return hint;
    }

}
