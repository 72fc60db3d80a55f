package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

/**
 * Alerting choice of a search: the alerting type and its value (the addresses for
 * SPECIFIC_EMAIL, otherwise empty).
 */
public class AlertingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private AlertingType type;
    /**
     * For SPECIFIC_EMAIL this holds comma-separated addresses; for every other type it is left
     * empty.
     */
    private String value;

    /**
     * Alerts the file owner, the behaviour of a search with no alerting set.
     */
    public AlertingConfig() {
        // FILE_OWNER needs no addresses, so the value is empty.
        this(AlertingType.FILE_OWNER, "");
    }

    public AlertingConfig(AlertingType type, String value) {
        this.type = type;
        this.value = value;
    }

    public AlertingType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
