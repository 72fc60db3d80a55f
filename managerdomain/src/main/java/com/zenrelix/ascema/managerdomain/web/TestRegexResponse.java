/*
 * Reports the outcome of trying a regular expression: either a list of matches or an error
 * message. Which one it holds depends on the constructor used.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.datapoint.Match;

import java.util.Collections;
import java.util.List;

public class TestRegexResponse {

    private final List<Match> matches;
    private final String errorMsg;
    private final boolean isError;

    public TestRegexResponse(List<Match> match) {
        this.matches = match;
        isError = false;
        errorMsg = "";
    }

    /**
     * The error form gets an immutable empty match list and the success form gets an empty
     * message, so the field that is not supplied is never null.
     */
    public TestRegexResponse(String error) {
        this.errorMsg = error;
        matches = Collections.emptyList();
        isError = true;
    }

    public List<Match> getMatches() {
        return matches;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isIsError() {
        return isError;
    }

}
