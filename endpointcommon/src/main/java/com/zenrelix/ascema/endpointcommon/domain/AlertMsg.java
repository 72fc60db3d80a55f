package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

/**
 * The title and body of an alert about sensitive data, shown as a popup on an endpoint or sent as
 * an email. Clients send it as JSON with the fields "title" and "body".
 */
public class AlertMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are not final so that JSON reading can fill them after the private constructor.
     */
    private String title;
    private String body;

    /**
     * Needed for JSON reading.
     */
    private AlertMsg() {
    }

    public AlertMsg(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
