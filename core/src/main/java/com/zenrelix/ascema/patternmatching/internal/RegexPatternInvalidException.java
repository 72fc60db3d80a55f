/*
 * Checked exception carrying the message of a regex that failed to compile.
 */
package com.zenrelix.ascema.patternmatching.internal;

public class RegexPatternInvalidException extends Exception {

    private static final long serialVersionUID = 42L;

    public RegexPatternInvalidException(String msg){
        super(msg);
    }
}
