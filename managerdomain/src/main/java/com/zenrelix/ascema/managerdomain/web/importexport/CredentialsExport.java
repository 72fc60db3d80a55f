/*
 * Holds one credential's name, device type code, JSON text and creation data as a serializable
 * export value; Lombok's @Getter adds a getter for each non-static field.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import lombok.Getter;

import java.io.Serializable;
import java.time.Instant;

@Getter
public class CredentialsExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private final  String displayName;
    private final  int devType;
    private final  String jsonCredentials;
    private final  String createdBy;
    private final  Instant createdDate;
    private String serVersion; //version of this class for forward/backward compatibility
    /**
     * Every final field must get a value in each constructor, so this one fills in empty strings,
     * zero and a null date; serVersion is left null.
     */
    public CredentialsExport(){
        this.displayName = "";
        this.devType = 0;
        this.jsonCredentials = "";
        this.createdBy = "";
        this.createdDate = null;
    }
    
    public CredentialsExport(String displayName, int devType, String jsonCredentials,
            final String createdBy, final Instant createdDate){
        this.displayName = displayName;
        this.devType = devType;
        this.jsonCredentials = jsonCredentials;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.serVersion = "1";
    }
}
