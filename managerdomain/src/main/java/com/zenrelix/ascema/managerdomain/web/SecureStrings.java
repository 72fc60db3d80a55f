/*
 * Flattens DatabaseCredentials into plain string fields. The url, user and password come from the
 * credentials' own string map. The secret id, region, endpoint and key pair come from the map of
 * its RDS credentials. hasRDS records whether a secret id was present.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.RDSCredentials;

import java.io.Serializable;
import java.util.Map;

public class SecureStrings implements Serializable {

    private static final long serialVersionUID = 1L;
    private String url = "";
    private String user = "";
    private String pwd = "";
    private String secretsManagerSecretId;
    private String region;
    private String endpoint;
    private String accessKey;
    private String secretKey;
    private boolean hasRDS;

    public SecureStrings() {
    }

    /**
     * A key missing from either map yields an empty string, so an absent value leaves these fields
     * empty rather than null.
     */
    public SecureStrings(DatabaseCredentials creds) {
        Map<String, String> map = creds.toSecureStrings();
        this.user = map.getOrDefault(DatabaseCredentials.USERNAME, "");
        this.url = map.getOrDefault(DatabaseCredentials.URL, "");
        this.pwd = map.getOrDefault(DatabaseCredentials.PWD, "");

        RDSCredentials rds = creds.toRDSCredentials();
        Map<String, String> rdsmap = rds.toSecureStrings();
        secretsManagerSecretId = rdsmap.getOrDefault("secretid", "");
        // hasRDS is true exactly when a non-empty "secretid" entry was found. An absent entry
        // gives "" and therefore false.
        hasRDS = !secretsManagerSecretId.isEmpty();

        region = rdsmap.getOrDefault("region", "");
        endpoint = rdsmap.getOrDefault("endpoint", "");
        accessKey = rdsmap.getOrDefault("aws.accessKeyId", "");
        secretKey = rdsmap.getOrDefault("aws.secretAccessKey", "");
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSecretsManagerSecretId() {
        return secretsManagerSecretId;
    }

    public String getRegion() {
        return region;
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

    public boolean isHasRDS() {
        return hasRDS;
    }

}
