package com.zenrelix.ascema.endpointcommon.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * How an agent connects to a database for a database search: the JDBC URL with either a user name
 * and password, or the RDS settings to fetch them from AWS Secrets Manager.
 *
 * <p>Clients and the store only see it as encrypted JSON (toJSON / fromJSON).
 */
public class DatabaseCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Keys of toSecureStrings; user and password are the JDBC connection property names. */
    public static final String URL = "url";
    public static final String USERNAME = "user";
    public static final String PWD = "password";

    /**
     * A Jackson 3 mapper. Its exceptions are unchecked, so fromJSON and toJSON declare none.
     */
    private static final ObjectMapper mapper = JsonMapper.builder().build();

    /**
     * The fields are annotated because they have no getters or setters. Their empty defaults stay
     * in place when the JSON lacks a field.
     */
    @JsonProperty
    private String displayName = "";
    @JsonProperty
    private String url = "";
    @JsonProperty
    private String user = "";
    @JsonProperty
    private String pwd = "";
    @JsonProperty
    private RDSCredentials rds = new RDSCredentials();

    /**
     * For JSON reading.
     */
    private DatabaseCredentials() {
    }

    /**
     * The RDS settings keep their empty defaults.
     */
    public DatabaseCredentials(String url, String user, String pwd) {
        this.url = url;
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * User name and password stay empty: the agent reads them from the secret.
     */
    public DatabaseCredentials(String url, RDSCredentials rds) {
        this.url = url;
        this.rds = rds;
    }

    /**
     * @throws JacksonException when the text does not decrypt to credentials JSON
     */
    public static DatabaseCredentials fromJSON(String encjson) {
        // Text that cannot be decrypted reaches the parser as an empty string, not null.
        return mapper.readValue(GeneralStringEncryption.dec(encjson), DatabaseCredentials.class);
    }

    public String toJSON() {
        // A new random IV each call, so the same credentials give different text every time.
        // Compare decoded values, never this text.
        return GeneralStringEncryption.enc(mapper.writeValueAsString(this));
    }

    /**
     * New credentials with this display name and the given URL, user name and password.
     */
    public DatabaseCredentials update(String url, String user, String pwd) {
        DatabaseCredentials ret = new DatabaseCredentials(url, user, pwd);
        // Only the display name carries over. Switching between the password form and the RDS form
        // drops the other form's values.
        ret.displayName = displayName;
        return ret;
    }

    /**
     * New RDS credentials with this display name.
     */
    public DatabaseCredentials update(String url, RDSCredentials rds) {
        DatabaseCredentials ret = new DatabaseCredentials(url, rds);
        ret.displayName = displayName;
        return ret;
    }

    /**
     * The URL, user name and password keyed by URL, USERNAME and PWD.
     */
    public Map<String, String> toSecureStrings() {
        Map<String, String> ret = new HashMap<>();
        ret.put(URL, url);
        ret.put(USERNAME, user);
        ret.put(PWD, pwd);
        return ret;
    }

    public RDSCredentials toRDSCredentials() {
        // Returns the object held here, not a copy, so changing it changes these credentials.
        return rds;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
