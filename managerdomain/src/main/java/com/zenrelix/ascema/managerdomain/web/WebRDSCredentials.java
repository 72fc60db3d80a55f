/*
 * Carries RDS database connection settings (region, Secrets Manager secret id, endpoint and key
 * pair) as a serializable web object and converts them into the endpoint-side RDSCredentials
 * through toRDSCredentials. All fields are final and are read through plain getters.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.database.RDSCredentials;

import java.io.Serializable;

public class WebRDSCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String region;
    private final String secretsManagerSecretId;
    private final String endpoint;
    private final String accessKey;
    private final String secretKey;

    /**
     * Sets every field to an empty string, so no getter returns null for an instance built this
     * way.
     */
    public WebRDSCredentials () {

        secretKey = "";
        accessKey = "";
        endpoint = "";
        secretsManagerSecretId = "";
        region = "";

    }

    /**
     * Builds a new RDSCredentials on each call and copies the five values across;
     * secretsManagerSecretId goes into the secret id setter.
     */
    public RDSCredentials toRDSCredentials () {

        RDSCredentials ret = new RDSCredentials ();

        ret.setAccessKey (accessKey);
        ret.setEndpoint (endpoint);
        ret.setRegion (region);
        ret.setSecretId (secretsManagerSecretId);
        ret.setSecretKey (secretKey);

        return ret;

    }

    public String getRegion() {
        return region;
    }

    public String getSecretsManagerSecretId() {
        return secretsManagerSecretId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
