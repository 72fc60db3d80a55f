/*
 * Serializable form of an alerting setting that stores the AlertingType as its ordinal int plus a
 * value string, and converts to and from AlertingConfig.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.AlertingConfig;
import com.zenrelix.ascema.endpointcommon.domain.AlertingType;

import java.io.Serializable;

public class WebAlertingConfig implements Serializable {
    
    private static final long serialVersionUID = 1;

    private int type;
    private String value;

    /**
     * The no-arg constructor starts at NONE with an empty value, while a null AlertingConfig in
     * the constructor below yields FILE_OWNER instead.
     */
    public WebAlertingConfig() {
        this.type = AlertingType.NONE.ordinal();
        this.value = "";
    }
    
    public WebAlertingConfig(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public WebAlertingConfig(AlertingConfig config) {
        if (config == null) {
            this.type = AlertingType.FILE_OWNER.ordinal();
            this.value = "";
        } else {
            this.type = config.getType().ordinal();
            this.value = config.getValue();
        }
    }
            
    public AlertingConfig toAlertingConfig() {
        // The stored ordinal indexes AlertingType.values(), so a type outside 0 to
        // values().length-1 throws ArrayIndexOutOfBoundsException here.
        return new AlertingConfig(AlertingType.values()[this.type], this.value);
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
