package com.zenrelix.ascema.endpointcommon.database;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings for an Amazon RDS database whose user name and password are kept in AWS Secrets
 * Manager: the secret's id, the region and optional endpoint of the service, and the AWS access
 * keys to read it with. Every value defaults to empty.
 */
public class RDSCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every value starts empty, so toSecureStrings puts a null in its map only if a setter was
     * given null.
     */
    private String secretId = "";
    private String region = "";
    private String endpoint = "";
    private String accessKey = "";
    private String secretKey = "";

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The values keyed by their connection property names: "secretid", "region", "endpoint", and
     * the AWS SDK's "aws.accessKeyId" and "aws.secretAccessKey". A secret id that is empty means
     * the database does not use Secrets Manager.
     */
    public Map<String, String> toSecureStrings() {
        Map<String, String> ret = new HashMap<>();
        // None of these keys is also a key of DatabaseCredentials.toSecureStrings, so the two maps
        // can be merged without one overwriting the other.
        ret.put("secretid", secretId);
        ret.put("region", region);
        ret.put("endpoint", endpoint);
        ret.put("aws.accessKeyId", accessKey);
        ret.put("aws.secretAccessKey", secretKey);
        return ret;
    }
}
