/*
 * An immutable, serializable holder for a password change: the old value, the new value and a
 * hint, each set once by a constructor.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class ChangePwdRequest implements Serializable {
private static final long	serialVersionUID	= 1L;

    private final String  old;
    private final String  pass;
    private final String  hint;

    public ChangePwdRequest(String o, String p, String h) {
        old = o;
        pass = p;
        hint = h;
    }

    /**
     * The no-argument form sets all three fields to empty strings rather than null, so the getters
     * never return null for such an instance.
     */
    public ChangePwdRequest() {
        old = "";
        pass = "";
        hint = "";
    }

    public String getPass() {
        return pass;
    }

    public String getHint() {
        return hint;
    }

    public String getOld() {
        return old;
    }
}
