/*
 * Holds one database credential set, its creation date kept as a string, and its stored queries as
 * a serializable export value, with Lombok's @Getter generating the getters.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import com.zenrelix.ascema.managerdomain.domain.DBQueryStored;
import lombok.Getter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@Getter
public class DatabaseCredentialsExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private final  String displayName;
    private final  String jsonCredentials;
    private final  String createdBy;
    private final  String createdDate;
    /**
     * Starts as an empty set, so the no-arg constructor yields no queries rather than null; the
     * full constructor replaces it with the caller's set as given, which may itself be null.
     */
    private Set<DBQueryStored> queries = new HashSet<>(); 
    

    private String serVersion; //version of this class for forward/backward compatibility
    public DatabaseCredentialsExport(){
        this.displayName = "";
        this.jsonCredentials = "";
        this.createdBy = "";
        this.createdDate = null;
    }
    
    public DatabaseCredentialsExport(String displayName,  String jsonCredentials,
            final String createdBy, final String createdDate, Set<DBQueryStored> queries){
        this.displayName = displayName;
        this.jsonCredentials = jsonCredentials;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.queries = queries;
        this.serVersion = "1";
    }
}
