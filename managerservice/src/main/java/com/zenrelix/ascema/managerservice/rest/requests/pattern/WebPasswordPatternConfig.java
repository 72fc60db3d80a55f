/*
 * A mutable bean holding password-pattern settings from the web layer; toBuilder copies every
 * setting onto a new PasswordPatternBuilder. Until setters run, the fields hold Java defaults: a
 * null display name and null punctuation, a minimum length of zero, and every flag false.
 * toBuilder passes the values as they stand, with no range checks in this class.
 */
package com.zenrelix.ascema.managerservice.rest.requests.pattern;

import com.zenrelix.ascema.patternmatching.patterns.PasswordPatternBuilder;

import java.io.Serializable;

public class WebPasswordPatternConfig implements Serializable {
private static final long serialVersionUID = 42L;
    private String displayName;
    /**
     * Minimum password length; this class enforces no bound on it.
     */
    private int minChars;
    
    private boolean mustHaveUppercase;
    private boolean mustHaveLowercase;
    private boolean mustHaveDigit;
    /**
     * This flag and specificPunctuation are separate settings, each copied on its own; this class
     * does not reconcile them.
     */
    private boolean mustHaveAnyPunctuation;
    private String specificPunctuation;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getMinChars() {
        return minChars;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public boolean isMustHaveUppercase() {
        return mustHaveUppercase;
    }

    public void setMustHaveUppercase(boolean mustHaveUppercase) {
        this.mustHaveUppercase = mustHaveUppercase;
    }

    public boolean isMustHaveLowercase() {
        return mustHaveLowercase;
    }

    public void setMustHaveLowercase(boolean mustHaveLowercase) {
        this.mustHaveLowercase = mustHaveLowercase;
    }

    public boolean isMustHaveDigit() {
        return mustHaveDigit;
    }

    public void setMustHaveDigit(boolean mustHaveDigit) {
        this.mustHaveDigit = mustHaveDigit;
    }

    public boolean isMustHaveAnyPunctuation() {
        return mustHaveAnyPunctuation;
    }

    public void setMustHaveAnyPunctuation(boolean mustHaveAnyPunctuation) {
        this.mustHaveAnyPunctuation = mustHaveAnyPunctuation;
    }

    public String getSpecificPunctuation() {
        return specificPunctuation;
    }

    public void setSpecificPunctuation(String specificPunctuation) {
        this.specificPunctuation = specificPunctuation;
    }

    /**
     * Each call returns a fresh builder, so changes made to this bean afterwards do not reach
     * builders already returned. Every field is a primitive or a String, so the copied values
     * cannot change later.
     */
    public PasswordPatternBuilder toBuilder() {
        PasswordPatternBuilder ret = new PasswordPatternBuilder();
        ret.setDisplayName(this.displayName);
        ret.setMinChars(this.minChars);
        ret.setMustHaveAnyPunctuation(this.mustHaveAnyPunctuation);
        ret.setMustHaveDigit(this.mustHaveDigit);
        ret.setMustHaveLowercase(this.mustHaveLowercase);
        ret.setMustHaveUppercase(this.mustHaveUppercase);
        ret.setSpecificPunctuation(this.specificPunctuation);
        return ret;
    }
    
}
