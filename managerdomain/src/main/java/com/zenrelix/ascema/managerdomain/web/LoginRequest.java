package com.zenrelix.ascema.managerdomain.web;

/**
 * The JSON body of {@code POST /login}: {@code {"user":"...","pass":"..."}}. The no-argument form
 * leaves both fields as empty strings rather than null.
 */
public class LoginRequest {

    private String user = "";
    private String pass = "";

    public LoginRequest() {
    }

    public String getUser() {
        return user;
    }

    /**
     * A null passed here replaces the empty-string default, so the empty default only covers
     * fields left unset.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
