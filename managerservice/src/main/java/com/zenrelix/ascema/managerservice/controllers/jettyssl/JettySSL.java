/*
 * Builds the JKS keystore that secures the UI's HTTPS endpoint, saves it to the working folder,
 * and turns the saved settings into a Spring Boot Ssl object. The keystore comes either from a PEM
 * private key plus optional certificate files or streams (fromCertsPath, fromCerts,
 * createFromCertAndPem, extractX509, saveKeyStore), or from an existing JKS file
 * (fromKeyStorePath, fromKeyStore, saveKeyStore). Each successful build writes passwords, alias,
 * port and the enabled flag into the SettingsFile singleton, which getSsl reads back. A
 * CertFileMonitor is cleared on each build and then told which source files to watch, and getSsl
 * asks it to check for newer files.
 */
package com.zenrelix.ascema.managerservice.controllers.jettyssl;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.google.common.io.Closer;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.springframework.boot.web.server.Ssl;
import org.springframework.stereotype.Controller;

@Controller
public class JettySSL {  
    private final static Logger LOG = Logger.getLogger(JettySSL.class.getName());
    /**
     * Fixed file name inside the working folder; every successful build overwrites this one file,
     * and getSsl points Spring at the same path.
     */
    private static final String STORENAME = "uikeystore.jks";
    
    private CertFileMonitor monitor;
            
    @PostConstruct    
    public void afterPropertiesSet() throws Exception {
        // Every other public method dereferences monitor, so this must run before any of them is
        // called.
        monitor = new CertFileMonitor(this);
    }
    
    /**
     * Returns empty when UI SSL is switched off, or when it is on but the keystore file is
     * missing; otherwise returns a JKS config built from the stored path, passwords and alias.
     */
    public final Optional<Ssl> getSsl(){
         SettingsFile settings = SettingsFile.getInstance();
        if (!settings.getUISSL()){
            LOG.info("UI SSL not configured");
            return Optional.empty();
        }
                // Only reached when SSL is enabled; it runs before the keystore path and passwords
                // are read below.
                monitor.checkForNewer();

        String keystorePath = getKeyfilePath(); 
        String keystorePwd = settings.getUISSLKeyStorePwd();
        String keyPwd = settings.getUISSLKeyPwd();
        String keyAlias = settings.getUISSLKeyStoreAlias();

        File keystoreFile = new File(keystorePath);
        
        if (!keystoreFile.exists()){
            LOG.log(Level.WARNING, "UI SSL is configured, but no file {0}.  Reverting to http",
                    keystorePath);
            // Switching the flag off means later calls return empty at the first check instead of
            // warning again, until a build sets it back on.
            settings.setUISSL(false);
            
            return Optional.empty();
        }
        
        Ssl ssl = new Ssl();
        ssl.setEnabled(true);
        ssl.setKeyStore(keystorePath);
        ssl.setKeyStorePassword(keystorePwd);
        // The type matches saveKeyStore, which always writes a "jks" instance; the key password is
        // stored separately from the store password.
        ssl.setKeyStoreType("JKS");
        ssl.setKeyAlias(keyAlias);
        ssl.setKeyPassword(keyPwd);
     
        return Optional.of(ssl);
    }
    
/**
 * Builds the UI keystore from a private key file and optional certificate files,
 * and monitors those files on success.
 */
 public boolean fromCertsPath(String pathTokeyFile, Optional<String> pathToCertsFile,
            Optional<String> pathToCertsFile2, int port ) {
    
    // Every opened stream is registered here, so the finally block closes them all, including on
    // the early returns taken when a certificate file is missing after the key file was already
    // opened.
    Closer closer = Closer.create();
     boolean returned = false;
        try{
            
        Optional<InputStream> certStr = Optional.empty();
        Optional<InputStream> certStr2 = Optional.empty();
            
         Path pathkey = Paths.get(pathTokeyFile);
        File filekey = pathkey.toFile();
        
        if (!filekey.exists()){
            LOG.log(Level.WARNING, "No key file found at {0}", pathTokeyFile);
            return false;
        }
        
        // The key file is opened before the certificate files are checked; if a later check fails,
        // only the Closer releases it.
        FileInputStream keyStr = (FileInputStream) closer.register(new FileInputStream(filekey));
        
        if (pathToCertsFile.isPresent()){
            
            Path pathcert = Paths.get(pathToCertsFile.get());
            File filecert = pathcert.toFile();
            
            if (!filecert.exists()){
                LOG.log(Level.WARNING, "No certificate file found at {0}", pathToCertsFile.get());
                return false;
            }
            
            certStr = Optional.of((FileInputStream)closer.register(new FileInputStream(filecert)));
        }
    
        if (pathToCertsFile2.isPresent()){
            
            Path pathcert = Paths.get(pathToCertsFile2.get());
            File filecert = pathcert.toFile();
            
            if (!filecert.exists()){
                LOG.log(Level.WARNING, "No certificate file found at {0}", pathToCertsFile2.get());
                return false;
            }
            
            certStr2 = Optional.of((FileInputStream)closer.register(new FileInputStream(filecert)));
        }
        
        // The streams are still open here and are closed only after fromCerts has read them.
        returned = fromCerts(keyStr, certStr, certStr2, port);
        // fromCerts has already cleared the monitor, so these paths replace whatever it watched
        // before; on failure nothing is monitored.
        if (returned)
            monitor.setCertFilesToMonitor(pathTokeyFile, pathToCertsFile, pathToCertsFile2);
        return returned;
                
        }
        catch (FileNotFoundException ex){
            // Reached when a file disappears between the exists check and the open; the method
            // then returns false.
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            try {
                closer.close();
            } catch (IOException ex) {
                Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
            } 
        } 
        
        return false;
                
    }
    
/**
 * Builds and saves the UI keystore from a private key stream and optional certificate streams.
 */
public boolean fromCerts(InputStream keyStr, Optional<InputStream> certStr, Optional<InputStream> certStr2, int port){
    
        LOG.log(Level.INFO, "configure from private key and trust chain");

        // A null key stream fails before any setting is touched.
        if (keyStr == null)
            return false;
        
        try{
            // create random pwds and a standard alias
            
            String alias = "alias";
            // Both passwords are fresh random UUID strings on every call, so each rebuild produces
            // a keystore that only the newly stored passwords open.
            String keystorepwd = UUID.randomUUID().toString();
            String keyPwd = UUID.randomUUID().toString();
            
           Optional<KeyStore> opt = createFromCertAndPem(certStr, certStr2, keyStr, keyPwd, alias);
           
           // Empty means the key could not be parsed; settings are left unchanged in that case.
           if (!opt.isPresent()){
               return false;
           }
           
            // createFromCertAndPem has already stored the key password and alias; only the store
            // password, port and enabled flag are written here.
            SettingsFile settings = SettingsFile.getInstance();
            settings.setUISSLKeyStorePwd(keystorepwd);
            settings.setUISSLPort(port);
            settings.setUISSL(true);
            
            monitor.clearAll();
            
            // The overall result is exactly whether the file write succeeded.
            return saveKeyStore(opt.get(), keystorepwd);
            
        } catch (Exception ex) {
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
}

    
    /**
     * Loads an existing keystore from disk
     */
   public boolean fromKeyStorePath(String keystorePath, String keystorePwd, String keyPwd, String alias, int port){

    Path path = Paths.get(keystorePath);
    File file = path.toFile();
    if (!file.exists()){
        LOG.log(Level.WARNING, "No keystore file found at {0}", keystorePath);
        return false;
    }
        
    // The whole file is read into memory and passed as bytes; the monitor is set only after
    // fromKeyStore succeeds, because fromKeyStore clears it.
    try(FileInputStream instr = new FileInputStream(keystorePath)){
       boolean ret =  fromKeyStore(IOUtils.toByteArray(instr),keystorePath, keystorePwd, keyPwd, alias, port);
       if (ret)
           monitor.setKeyStoreToMonitor(keystorePath);
       return ret;
    } catch (IOException ex) {
        Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
    }

    return false;
}


 public boolean fromKeyStore(final byte[] keystoreStr, final String filename, String keystorePwd, String keyPwd, String alias, int port){
   
    // Null input fails before any keystore or setting is touched.
    if (keystoreStr == null){
        LOG.log(Level.WARNING, "no keystore sent");
        return false;
    }
    
        try {
            KeyStore ret = KeyStore.getInstance("jks");
            try (InputStream str = new ByteArrayInputStream(keystoreStr)) {
                // A wrong store password throws IOException here, which is caught below and gives
                // false.
                ret.load(str, keystorePwd.toCharArray());
            }
            
            // A missing alias gives null, while a wrong key password throws
            // UnrecoverableKeyException; both end in false.
            Key key = ret.getKey(alias, keyPwd.toCharArray());
            if (key == null){
                LOG.log(Level.INFO,"Unable to extract key with given alias {0}", alias);
                return false;
            }
            
            // Copies the loaded store to the fixed working-folder path under the same store
            // password, so getSsl reads this copy rather than the source file.
            saveKeyStore(ret, keystorePwd);

            SettingsFile settings = SettingsFile.getInstance();
            settings.setUISSLKeyPwd(keyPwd);
            settings.setUISSLKeyStorePwd(keystorePwd);
            settings.setUISSLKeyStoreAlias(alias);
            settings.setUISSLPort(port);
            settings.setUISSL(true);

            LOG.log(Level.INFO,"configured from keyfile {0}", filename);
            
            monitor.clearAll();

            return true;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException ex) {
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }


 final Optional<KeyStore> createFromCertAndPem( final Optional<InputStream> fullchainPemStream, final Optional<InputStream> fullchainPemStream2,
            final InputStream privKeyStream, final String keyPassword, final String alias)throws Exception {

        SettingsFile settings = SettingsFile.getInstance();

        PrivateKey key = null;
        LinkedList<Certificate> allCerts = new LinkedList<>();

        // The key stream is read as a sequence of PEM objects; certificates found in it are
        // collected in file order, and every other object is treated as a private key.
        try (InputStreamReader reader = new InputStreamReader(privKeyStream);
                PEMParser pem = new PEMParser(reader)) {

            for (Object parsedObject = pem.readObject(); parsedObject != null;
                    parsedObject = pem.readObject()) {

                if (parsedObject instanceof X509CertificateHolder) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) parsedObject;
                    JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
                    Certificate X509Certificate = conv.setProvider("BC").getCertificate(certHolder);
                    allCerts.add(X509Certificate);
                } else {
                    // A PEMKeyPair yields its private part; anything else is cast to
                    // PrivateKeyInfo, and an object of another type throws ClassCastException,
                    // caught below as empty.
                    PrivateKeyInfo privateKeyInfo = parsedObject instanceof PEMKeyPair
                            ? ((PEMKeyPair) parsedObject).getPrivateKeyInfo()
                            : (PrivateKeyInfo) parsedObject;

                    if (privateKeyInfo == null) {
                        LOG.warning("Failed to load PrivateKeyInfo from file");
                        return Optional.empty();
                    }

                    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
                    // Only RSA keys are built; another algorithm fails in generatePrivate and the
                    // catch below returns empty. If the file holds several keys, the last one
                    // wins.
                    KeyFactory factory = KeyFactory.getInstance("RSA");
                    key = factory.generatePrivate(privateKeySpec);
                }
            }

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception loading private keyfile {0}", e.getMessage());
            return Optional.empty();
        }

        // Certificates from the two extra streams are appended after those from the key file, so
        // chain order is key-file certificates, then the first stream, then the second.
        if (fullchainPemStream.isPresent()) {
            allCerts.addAll(extractX509(fullchainPemStream.get()));
        }

        if (fullchainPemStream2.isPresent()) {
            allCerts.addAll(extractX509(fullchainPemStream2.get()));
        }

        // Null here means the key stream held only certificates or no PEM objects at all.
        if (key == null) {
            LOG.warning("Failed to parse private key");
            return Optional.empty();
        }

        int size = allCerts.size();
        int i = 0;
        Certificate[] chain = new Certificate[size];

        KeyStore ret = KeyStore.getInstance("jks");
        // Loading with null initialises an empty store instead of reading one.
        ret.load(null);

        // Each certificate is also stored as its own entry; with three certificates the entries
        // are "chain0" to "chain2", and the key's chain holds the same three in the same order.
        for (Certificate cert : allCerts) {
            ret.setCertificateEntry("chain" + i, cert);
            chain[i] = ret.getCertificate("chain" + i);
            i++;
        }

        ret.setKeyEntry(alias, key, keyPassword.toCharArray(), chain);

        // The store password is not stored here; fromCerts sets it once this returns a store.
        settings.setUISSLKeyPwd(keyPassword);
        settings.setUISSLKeyStoreAlias(alias);

        return Optional.of(ret);
    }

    /**
     * Reads the whole stream into bytes so the same data can be parsed twice: first as PEM, then
     * as DER if no PEM object was found.
     */
    private List<Certificate> extractX509(InputStream inStr) {
        
        byte[] bytes;
        
        try {
            bytes = IOUtils.toByteArray(inStr);
        } catch (IOException ex) {
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyList();
        }
                
        LinkedList<Certificate> allCerts = new LinkedList<>();
        boolean isPem = false;
        
        try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
                PEMParser pem = new PEMParser(reader)) {

            Object parsedObject = pem.readObject();
            
            // Any parsed PEM object, even one that is not a certificate, marks the input as PEM;
            // objects that are not certificates are skipped.
            if (parsedObject != null)
                isPem = true;
            
            while (parsedObject != null){
                if (parsedObject instanceof X509CertificateHolder) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) parsedObject;
                    JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
                    Certificate X509Certificate = conv.setProvider("BC").getCertificate(certHolder);
                    allCerts.add(X509Certificate);
                }
                parsedObject = pem.readObject();
            }            
        } catch (IOException | CertificateException ex) {
            // On a parse error the certificates collected so far are kept.
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // not PEM: read as binary (DER) certificates
        if (!isPem){
            try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // On a byte-array stream available() is the count of unread bytes, so concatenated DER
            // certificates are read one after another until the data runs out; a malformed one
            // ends the loop and earlier ones stay in the list.
            while (is.available() > 0) {
                Certificate cert = cf.generateCertificate(is);
                allCerts.add(cert);
            }
        } catch (IOException | CertificateException ex) {
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        }
        }

        
        // Never null; empty when reading or parsing failed at the start.
        return allCerts;
    }
    
    private boolean saveKeyStore(KeyStore store, String keyStorePassword) {
        
        String keystorePath = getKeyfilePath();
        
        File outFile = new File(keystorePath);
        
        // Passing false truncates any existing file, so the new store fully replaces the old one.
        try (FileOutputStream out = new FileOutputStream(outFile, false)) {
            store.store(out, keyStorePassword.toCharArray());
            return true;
        } catch (FileNotFoundException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JettySSL.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }
    
    /**
     * Logs each alias with its key-entry and certificate-entry flags; a store from
     * createFromCertAndPem with two certificates logs "chain0 false true", "chain1 false true" and
     * "alias true false", in whatever order aliases() yields them.
     */
    void dumpKeyStore(KeyStore keyStore){
        
        try{
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()){
            String alias = aliases.nextElement();
            boolean keyEntry = keyStore.isKeyEntry(alias);
            boolean certEntry = keyStore.isCertificateEntry(alias);
            LOG.log(Level.INFO,"{0} {1} {2}", new Object[]{alias, keyEntry, certEntry});
        }
        }catch (KeyStoreException e){
            LOG.severe(e.getLocalizedMessage());
        }
    }

    private String getKeyfilePath(){
    // The same path is used for writing in saveKeyStore and for reading in getSsl.
    return WorkingFolder.getWorkingFolder() + File.separator + STORENAME;
    }

}
