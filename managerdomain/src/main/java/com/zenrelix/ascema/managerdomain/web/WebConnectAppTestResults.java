/*
 * Serializable view of ConnectAppTestResults, copying its success flag, failure reason, email list
 * and host at construction; it has getters only.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebConnectAppTestResults implements Serializable {
    
    private static final long serialVersionUID = 1;

    private boolean isSuccess;
    private String failureReason;
    /**
     * Starts as an empty list, which the no-arg constructor keeps; the copying constructor
     * replaces it with whatever res.getEmails() returns.
     */
    private List<String> emails = new ArrayList<>();
    private String host;
    
    public WebConnectAppTestResults() {}
    
    public WebConnectAppTestResults(ConnectAppTestResults res) {
        // res must be non-null.
        this.isSuccess = res.isIsSuccess();
        this.failureReason = res.getFailureReason();
        this.emails = res.getEmails();
        this.host = res.getHost();
    }

    public boolean isIsSuccess() {
        return isSuccess;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public List<String> getEmails() {
        return emails;
    }

    public String getHost() {
        return host;
    }
}
