package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrelix.ascema.managerservice.ManagerProcess;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs that take effect at a restart (settings/restart), on a manager of its own: directory (AD)
 * sign-in against an in-memory directory, and HTTPS from a key and certificate, from a key store,
 * and back to HTTP.
 */
class DirectoryAndHttpsJobsTest {

    private static final String S = "/api/admin/settings";
    private static final String DIR_PASS = "Dir#Pass1234";
    private static ManagerProcess manager;

    @BeforeAll
    static void startManager() throws Exception {
        manager = new ManagerProcess().start();
    }

    @AfterAll
    static void stopManager() throws Exception {
        manager.close();
    }

    private static String form(Map<String, String> fields) {
        return fields.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static String post(String path, String token, Map<String, String> fields) throws Exception {
        return manager.send("POST", path, token, "application/x-www-form-urlencoded", form(fields)).body();
    }

    /** A multipart form: byte[] values are file parts, the others text parts. */
    private static String postMultipart(String path, String token, Map<String, Object> parts) throws Exception {
        String boundary = "----directoryhttps" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> e : parts.entrySet()) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\""
                    + (e.getValue() instanceof byte[] ? "; filename=\"" + e.getKey() + "\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(e.getValue() instanceof byte[] b ? b : e.getValue().toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return manager.send("POST", path, token, "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).body();
    }

    @Test
    void aDirectoryUserSignsInWithTheRoleItsGroupsMapToAfterARestart() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                // AD takes user@domain as a bind name; this directory takes the entry's DN
                String name = request.getRequest().getBindDN();
                if (name.endsWith("@example.com")) {
                    request.setRequest(new SimpleBindRequest("cn=" + name.substring(0, name.indexOf('@'))
                            + ",ou=users,dc=example,dc=com", request.getRequest().getPassword().getValue()));
                }
            }
        });
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
        for (String[] user : new String[][]{{"diradmin", "DDAdmins"}, {"dirauditor", "DDAuditors"}, {"dirother", "Others"}}) {
            directory.add("dn: cn=" + user[0] + ",ou=users,dc=example,dc=com", "objectClass: user", "cn: " + user[0],
                    "sAMAccountName: " + user[0], "userPassword: " + DIR_PASS,
                    "memberOf: CN=" + user[1] + ",OU=Groups,DC=example,DC=com");
        }
        directory.startListening();
        try {
            String admin = manager.adminToken();
            String ldap = "{\"enabled\":true,\"domainPrimary\":\"Example.com\",\"domainSecondary\":\"\","
                    + "\"urlPrimary\":\"ldap://127.0.0.1:" + directory.getListenPort() + "\",\"urlSecondary\":\"\","
                    + "\"userDnPattern\":\"\",\"groupAttribute\":\"\",\"auditGroups\":[\"DDAuditors\"],"
                    + "\"adminGroups\":[\"DDAdmins\"],\"basicGroups\":[],\"createLocalUsersDisabled\":false,"
                    + "\"allowSelfSigned\":false,\"ldapEnabledForIndividualReports\":false,"
                    + "\"ignoreLdapFailuresForIndividualReports\":false}";
            assertEquals("true", post(S + "/ldapconfig", admin, Map.of("config", ldap)));
            assertNull(manager.login("diradmin", DIR_PASS), "directory sign-in before the restart");

            manager.restart(admin);
            String dirAdmin = manager.login("diradmin", DIR_PASS);
            assertNotNull(dirAdmin, manager.log());
            assertEquals(200, manager.get(S + "/ldapconfig", dirAdmin).statusCode());
            String auditor = manager.login("dirauditor", DIR_PASS);
            assertNotNull(auditor);
            assertEquals(403, manager.get(S + "/ldapconfig", auditor).statusCode());
            assertNull(manager.login("dirother", DIR_PASS), "in no configured group");
            assertNull(manager.login("dirauditor", "Wrong#Pass1"));
            assertNotNull(manager.adminToken(), "local users still sign in");
        } finally {
            directory.shutDown(true);
        }
    }

    @Test
    void servesItsApiOverHttpsWithTheGivenCertificateThenOverHttpAgain() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 86_400_000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        byte[] keyPem = ("-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII);
        byte[] certPem = ("-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null);
        jks.setKeyEntry("uikey", pair.getPrivate(), "key#pw".toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream jksBytes = new ByteArrayOutputStream();
        jks.store(jksBytes, "store#pw".toCharArray());
        // a client that trusts only this certificate
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("ui", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();

        String admin = manager.adminToken();
        int certsPort = ManagerProcess.freePort();
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("key", keyPem);
        parts.put("certs", certPem);
        parts.put("certs2", new byte[0]);
        parts.put("port", certsPort);
        assertEquals("true", postMultipart(S + "/uisslfromcerts", admin, parts));
        manager.restart(admin, "https://localhost:" + certsPort, https);
        admin = manager.adminToken();
        assertNotNull(admin, manager.log());
        assertEquals(200, manager.get("/api/devices/all", admin).statusCode());

        int keyStorePort = ManagerProcess.freePort();
        parts = new LinkedHashMap<>();
        parts.put("keystore", jksBytes.toByteArray());
        parts.put("keystorepwd", "store#pw");
        parts.put("keypwd", "key#pw");
        parts.put("alias", "uikey");
        parts.put("port", keyStorePort);
        assertEquals("true", postMultipart(S + "/uisslfromkeystore", admin, parts));
        manager.restart(admin, "https://localhost:" + keyStorePort, https);
        admin = manager.adminToken();
        assertNotNull(admin, manager.log());

        int httpPort = ManagerProcess.freePort();
        assertEquals("true", post(S + "/nouissl", admin, Map.of("port", Integer.toString(httpPort))));
        manager.restart(admin, "http://localhost:" + httpPort, HttpClient.newHttpClient());
        admin = manager.adminToken();
        assertNotNull(admin, manager.log());
        assertEquals(200, manager.get("/api/devices/all", admin).statusCode());
    }
}
