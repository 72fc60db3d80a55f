/*
 * Holds one licensor licence object and passes each call on to it, adding two checks. A missing
 * key-ring resource fails with FileNotFoundException instead of handing null on. An encoded
 * licence whose signature does not verify raises PGPException. The key ring or key is loaded
 * first, because the loaded licence is checked against it.
 */
package com.zenrelix.ascema.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Optional;

import org.bouncycastle.openpgp.PGPException;

/**
 * A signed feature set: the signing and checking are handed on to license3j's OpenPGP licence;
 * an encoded licence is taken only when its signature checks against the loaded key ring.
 */
public class License {

    /**
     * Every method delegates to this one object, so the features, the key and the loaded licence
     * all live in it.
     */
    private final com.verhas.licensor.License license = new com.verhas.licensor.License();

    public void loadKeyRingFromResource(String resourceName, byte[] digest) throws IOException {
        // The resource is looked up on the classpath and the stream is closed after loading; the
        // digest is passed straight to the key-ring loader.
        try (InputStream in = License.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new FileNotFoundException("No key ring resource " + resourceName);
            }
            license.loadKeyRing(in, digest);
        }
    }

    public void loadKey(File keyRingFile, String userId) throws IOException, PGPException {
        license.loadKey(keyRingFile, userId);
    }

    public void setLicenseEncoded(File file, String charset) throws IOException, PGPException {
        // The file is decoded with the named charset and re-encoded with the same one before
        // parsing, so an unknown charset name fails before any parsing starts.
        String text = Files.readString(file.toPath(), Charset.forName(charset));
        setLicenseEncoded(new ByteArrayInputStream(text.getBytes(Charset.forName(charset))));
    }

    public void setLicenseEncoded(InputStream in) throws IOException, PGPException {
        license.setLicenseEncoded(in);
        // A licence whose signature does not check is refused with an exception instead of being
        // taken silently.
        if (!license.isVerified()) {
            throw new PGPException("The licence signature does not verify");
        }
    }

    public String encodeLicense(String keyPassword) throws IOException, NoSuchAlgorithmException,
            NoSuchProviderException, PGPException, SignatureException {
        return license.encodeLicense(keyPassword);
    }

    public void setFeature(String name, String value) {
        license.setFeature(name, value);
    }

    public Optional<String> getFeature(String name) {
        // A null from the delegate becomes an empty Optional.
        return Optional.ofNullable(license.getFeature(name));
    }
}
