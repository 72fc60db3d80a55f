/*
 * Converts a key pair to and from password-protected PEM text held in a byte array, using
 * BouncyCastle. encKey writes the pair encrypted with AES-128-CBC under the given password, and
 * decKey parses it back with the same password. The encryptor builder, decryptor builder and key
 * converter are static instances shared by every call.
 */
package com.zenrelix.ascema.managerservice.persist.keys;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.KeyPair;

import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

public class PemStore {

    private static final JcePEMEncryptorBuilder PEM_ENCRYPTOR_BUILDER
            = new JcePEMEncryptorBuilder("AES-128-CBC");
    private static final JcePEMDecryptorProviderBuilder PEM_DECRYPTOR_PROVIDER_BUILDER
            = new JcePEMDecryptorProviderBuilder();
    private static final JcaPEMKeyConverter PEM_KEY_CONVERTER
            = new JcaPEMKeyConverter();

    static KeyPair decKey(byte[] bytes, String password) throws IOException {
        // Get a reader for the encoded PEM object
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             Reader reader = new BufferedReader(new InputStreamReader(bis))) {

            PEMParser pemParser = new PEMParser(reader);
            // The cast expects an encrypted key pair, which is what encKey writes; plain PEM or
            // another object type throws ClassCastException, and a wrong password fails in
            // decryptKeyPair.
            PEMEncryptedKeyPair pemObject = (PEMEncryptedKeyPair)pemParser.readObject();
            PEMDecryptorProvider pemDecryptorProvider = PEM_DECRYPTOR_PROVIDER_BUILDER.build(password.toCharArray());
            PEMKeyPair pemKeyPair = pemObject.decryptKeyPair(pemDecryptorProvider);

            return PEM_KEY_CONVERTER.getKeyPair(pemKeyPair);

        }
    }

    static byte[] encKey(KeyPair key, String password) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos));
             JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {

            pemWriter.writeObject(key, PEM_ENCRYPTOR_BUILDER.build(password.toCharArray()));
            // The flush moves the buffered characters into baos before toByteArray is called; the
            // writers are closed only after the return value is taken, so without it the result
            // could be missing data.
            pemWriter.flush();

            return baos.toByteArray();
        }
    }

}
