package com.zenrelix.ascema.database;

import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.RDSCredentials;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;

/**
 * Opens a JDBC connection with a database search's credentials: the URL with the user name and
 * password given, or, for RDS credentials (a secret id is set), with the "username" and "password"
 * of the AWS Secrets Manager secret, read at the settings' endpoint (AWS's own for the region
 * when none is given) with their access keys.
 */
public final class DatabaseConnector {

    /**
     * Seconds a driver may take to connect, so a test answers before the manager stops waiting.
     */
    private static final int LOGIN_TIMEOUT_SECONDS = 20;

    private DatabaseConnector() {
    }

    /**
     * @throws SQLException when the connection fails or the secret cannot be read; its message
     * says why
     */
    public static Connection connect(DatabaseCredentials creds) throws SQLException {
        Map<String, String> secure = creds.toSecureStrings();
        String user = secure.get(DatabaseCredentials.USERNAME);
        String pwd = secure.get(DatabaseCredentials.PWD);
        RDSCredentials rds = creds.toRDSCredentials();
        // A non-empty secret id replaces the user name and password given with the secret's. A key
        // missing from the secret becomes an empty string.
        if (rds != null && rds.getSecretId() != null && !rds.getSecretId().isEmpty()) {
            JsonObject secret = readSecret(rds);
            user = secret.has("username") ? secret.get("username").getAsString() : "";
            pwd = secret.has("password") ? secret.get("password").getAsString() : "";
        }
        Properties props = new Properties();
        // With no user name, no properties are set and the driver goes by the URL alone.
        if (user != null && !user.isEmpty()) {
            props.setProperty(DatabaseCredentials.USERNAME, user);
            props.setProperty(DatabaseCredentials.PWD, pwd == null ? "" : pwd);
        }
        // DriverManager's login timeout is JVM-wide, so it also applies to every other connection
        // opened afterwards.
        DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
        return DriverManager.getConnection(secure.get(DatabaseCredentials.URL), props);
    }

    private static JsonObject readSecret(RDSCredentials rds) throws SQLException {
        try {
            SecretsManagerClientBuilder builder = SecretsManagerClient.builder()
                    .region(Region.of(rds.getRegion()))
                    .credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(rds.getAccessKey(), rds.getSecretKey())))
                    .httpClient(UrlConnectionHttpClient.create());
            // With no endpoint set, the SDK uses AWS's own endpoint for the region.
            if (rds.getEndpoint() != null && !rds.getEndpoint().isEmpty()) {
                builder.endpointOverride(URI.create(rds.getEndpoint()));
            }
            try (SecretsManagerClient client = builder.build()) {
                String text = client.getSecretValue(GetSecretValueRequest.builder().secretId(rds.getSecretId()).build())
                        .secretString();
                return JsonParser.parseString(text).getAsJsonObject();
            }
        } catch (RuntimeException ex) {
            throw new SQLException("Cannot read secret " + rds.getSecretId() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * The columns of a result, in order.
     */
    public static List<DBCol> columns(ResultSetMetaData md) throws SQLException {
        List<DBCol> ret = new ArrayList<>();
        // JDBC numbers columns from 1.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Drivers may return null for catalog, table or schema. These become "".
            ret.add(new DBCol(md.getColumnLabel(i), md.getColumnName(i), nonNull(md.getCatalogName(i)),
                    nonNull(md.getTableName(i)), nonNull(md.getSchemaName(i))));
        }
        return ret;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
