package com.zenrelix.ascema.endpointcommon.jms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * SSL key and trust managers for the JMS links: agent to manager, and secondary to primary
 * manager.
 * <p>
 * Each process has one JMS identity, an RSA key with a self-signed certificate, kept in a PKCS12
 * key store: the file named by the system property "ascema.jms.keystore" (its password in
 * "ascema.jms.keystore.password"), which is created there on first use if it does not exist.
 * Without the property the identity is made in memory and lasts as long as the process. Both the
 * server and the client side present this identity.
 * <p>
 * A peer is trusted if it presents the same identity or a certificate in the key store named by
 * "ascema.jms.truststore" (its password in "ascema.jms.truststore.password"), so agents and
 * managers that run apart must share one key store or hold each other's certificate. The server
 * side also trusts the JDK's certificate authorities, because the manager makes its server SSL
 * context the JVM default, which its other HTTPS connections then use.
 */
public final class JMSCerts {

    private static final Logger LOG = Logger.getLogger(JMSCerts.class.getName());

    private static final String KEYSTORE_PROPERTY = "ascema.jms.keystore";
    private static final String KEYSTORE_PASSWORD_PROPERTY = "ascema.jms.keystore.password";
    private static final String TRUSTSTORE_PROPERTY = "ascema.jms.truststore";
    private static final String TRUSTSTORE_PASSWORD_PROPERTY = "ascema.jms.truststore.password";

    private static final String ALIAS = "ascema-jms";
    private static final String SUBJECT = "CN=ascema-jms";
    /**
     * About ten years from creation. A key store file is reused as long as it exists, so its
     * certificate's end date is fixed when the file is first written.
     */
    private static final Duration VALIDITY = Duration.ofDays(3650);

    /**
     * Created or loaded once per process and then shared by the server and client sides; only
     * identity() touches it, under the class lock.
     */
    private static KeyStore identity;

    private JMSCerts() {
    }

    public static KeyManager[] getServerKeyManager() throws GeneralSecurityException, IOException {
        return keyManagers();
    }

    public static TrustManager[] getServerTrustManager() throws GeneralSecurityException, IOException {
        return trustManagers(true);
    }

    public static KeyManager[] getClientKeyManager() throws GeneralSecurityException, IOException {
        return keyManagers();
    }

    public static TrustManager[] getClientTrustManager() throws GeneralSecurityException, IOException {
        return trustManagers(false);
    }

    private static KeyManager[] keyManagers() throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key is opened with the key store password. createIdentity stores it under that same
        // password, and a key store file supplied from outside must do likewise.
        kmf.init(identity(), password(KEYSTORE_PASSWORD_PROPERTY));
        return kmf.getKeyManagers();
    }

    private static TrustManager[] trustManagers(boolean withJdkAuthorities)
            throws GeneralSecurityException, IOException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty store; without it, adding entries throws a
        // KeyStoreException.
        trusted.load(null, null);
        // The prefixes keep aliases from the different sources apart, so an entry from one cannot
        // replace one from another.
        addCertificates(identity(), trusted, "own-");

        String path = System.getProperty(TRUSTSTORE_PROPERTY);
        if (path != null) {
            // When the property is set, a missing or unreadable trust store file fails the whole
            // call rather than being skipped.
            addCertificates(KeyStore.getInstance(new File(path), password(TRUSTSTORE_PASSWORD_PROPERTY)), trusted,
                    "peer-");
        }

        if (withJdkAuthorities) {
            TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store selects the JDK's default trusted authorities.
            jdk.init((KeyStore) null);
            int n = 0;
            for (TrustManager tm : jdk.getTrustManagers()) {
                if (tm instanceof X509TrustManager x509) {
                    for (X509Certificate ca : x509.getAcceptedIssuers()) {
                        // The running count gives each authority its own alias: ca-0, ca-1, and so
                        // on.
                        trusted.setCertificateEntry("ca-" + n++, ca);
                    }
                }
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        return tmf.getTrustManagers();
    }

    /**
     * Copies the certificate of every entry, key or certificate, as a trusted certificate.
     */
    private static void addCertificates(KeyStore from, KeyStore to, String prefix) throws GeneralSecurityException {
        for (String alias : Collections.list(from.aliases())) {
            Certificate cert = from.getCertificate(alias);
            // An entry without a certificate adds nothing.
            if (cert != null) {
                to.setCertificateEntry(prefix + alias, cert);
            }
        }
    }

    /**
     * Synchronized so that two first calls at once cannot each create an identity and both write
     * the file.
     */
    private static synchronized KeyStore identity() throws GeneralSecurityException, IOException {
        if (identity == null) {
            String path = System.getProperty(KEYSTORE_PROPERTY);
            char[] pwd = password(KEYSTORE_PASSWORD_PROPERTY);
            // A file that exists is opened with the configured password and fails if that password
            // does not match. When the file is missing, a new identity is created and written to
            // it below.
            if (path != null && Files.exists(Path.of(path))) {
                identity = KeyStore.getInstance(new File(path), pwd);
            } else {
                identity = createIdentity(pwd);
                if (path != null) {
                    // Creates or truncates the file; its folder must already exist.
                    try (OutputStream out = Files.newOutputStream(Path.of(path))) {
                        identity.store(out, pwd);
                    }
                    LOG.log(Level.INFO, "Created JMS key store {0}", path);
                }
            }
        }
        return identity;
    }

    private static KeyStore createIdentity(char[] pwd) throws GeneralSecurityException, IOException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();

        Instant now = Instant.now();
        X500Name subject = new X500Name(SUBJECT);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                Date.from(now.plus(VALIDITY)), subject, kp.getPublic());
        X509Certificate cert;
        try {
            // Self-signed: subject and issuer are the same name, and the certificate is signed
            // with its own private key.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
            cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        } catch (OperatorCreationException ex) {
            throw new GeneralSecurityException("Cannot sign JMS certificate", ex);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(ALIAS, kp.getPrivate(), pwd, new Certificate[]{cert});
        return ks;
    }

    private static char[] password(String property) {
        // An unset property gives a zero-length password, used alike to create and to open the
        // store.
        return System.getProperty(property, "").toCharArray();
    }
}
